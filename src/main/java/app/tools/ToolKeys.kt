/*
 * Holds a private list of widget kind names and builds an agent's cache key by joining its id and
 * name with a colon, so an agent with id 7 named scout gives "7:scout".
 */
package app.tools

object ToolKeys {

    /**
     * The kind names in a fixed order; listOf keeps both the order and any duplicates, and because
     * the list is private, only code inside ToolKeys can read it.
     */
    private val widgetKinds = listOf(
        "code",
        "walkthrough",
        "call_path",
        "activity_diagram",
        "sequence_diagram",
        "database_diagram",
        "code_edit",
        "demo_feature",
        "demo_options",
        "demo_live",
        "demo_runners",
        "demo_record",
        "choices",
        "class_diagram",
        "scene",
        "drawing",
        "trace",
        "explainer",
        "cloud_sign_in",
        "cloud_connect",
        "cloud_timeseries",
        "cloud_logs",
        "cloud_breakdown",
        "cloud_board",
        "database_connect",
        "database_sql",
        "kube_add_eks",
        "cloud_usage_pull",
        "observe_start",
        "observe_trace",
        "observe_latency",
        "observe_services",
        "observe_instrument",
        "observe_code_setup",
        "stress_plan",
        "review_requirements",
        "lint_rule",
        "value_path",
    )

    /** A key for the agent: its id and its name. */
    fun cacheKey(ctx: AgentContext) = "${ctx.agentId}:${ctx.agentName}"
}
