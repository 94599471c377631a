/*
 * Sends each call through a runner by the tool's name instead of invoking the tool itself, keeping
 * the runner's status and packing its output as a summary plus optional locations and card.
 */
package app.tools

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json

/**
 * Runs a [Tool] through a [ToolRunner] with the call's [AgentContext] and turns the runner's
 * answer into a [ToolResult].
 */
class ScopedTool(
    private val registry: ToolRunner,
    private val tool: Tool,
    private val context: AgentContext,
) : Tool by tool {
    override suspend fun invoke(call: ToolCall): ToolResult {
        val arguments = Json.mapper.writeValueAsString(call.arguments)
        // The call's id becomes the agent name for this call only; the context field itself is
        // never reassigned.
        val callContext = context.withAgentName(call.id)
        val result = registry.callTool(name, arguments, callContext)
        val response = result.output
        return ToolResult(
            response.text,
            result.status,
            buildList {
                add(ToolOutput("summary", response.summary))
                // An empty locations list adds no output, so a result may carry only the summary.
                response.locations.takeIf { it.isNotEmpty() }?.let { add(ToolOutput("locations", it)) }
                response.widget?.let { add(ToolOutput("card", it)) }
            },
        )
    }

    companion object {
        fun wrapAll(
            registry: ToolRunner,
            context: AgentContext,
        ): List<ScopedTool> {
            // Every wrapper shares the same runner and base context.
            return registry.tools.map { tool -> ScopedTool(registry = registry, tool = tool, context = context) }
        }
    }
}
