package app.tools

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.UUID
import kotlin.coroutines.coroutineContext
import tools.jackson.databind.JsonNode

/**
 * A tool that runs with an [AgentContext]. What [execute] returns is turned into text for the
 * model plus structured [ToolOutput]s (summary, locations, card).
 */
interface AgentTool : Tool {
    override val name: String
    override val description: String
    override val parameters: JsonObjectSchema

    /** Run the tool with the call's arguments and the agent context. */
    suspend fun execute(arguments: JsonNode, ctx: AgentContext): ToolResponse

    /** Whether this tool changes something; false unless a tool says otherwise. */
    val isMutating: Boolean
        get() = false

    /** What kind of thing this is; by default show, edit or read. */
    val kind: String
        get() =
            when {
                // The `show_` prefix is checked before isMutating, so a mutating tool named
                // `show_…` still reports "show".
                name.startsWith("show_") -> "show"
                isMutating -> "edit"
                else -> "read"
            }

    override val effect: ToolEffect
        get() = if (isMutating) ToolEffect.ACT else ToolEffect.READ

    /**
     * isReadOnly and effect both follow isMutating, so overriding isMutating keeps them
     * consistent.
     */
    override val isReadOnly: Boolean
        get() = !isMutating

    /** True for every tool whose name does not start with `show_`. */
    val isReadsFolder: Boolean
        get() = !name.startsWith("show_")

    /**
     * The default kind never yields "skill", so this is true only when a tool overrides kind.
     */
    override val isSkill: Boolean
        get() = (kind == "skill")

    override suspend fun invoke(call: ToolCall): ToolResult {
        return try {
            // Scope the loop's context to this call, or start a fresh one when none is set.
            val scoped = coroutineContext[AgentContext]?.withAgentName(call.id)
                ?: AgentContext("agent-${UUID.randomUUID()}", call.id)
            val response = execute(call.arguments, scoped)
            ToolResult.success(
                OutputTrimmer.trim(response.text, 14000, "Call $name again for less: a narrower query, a smaller range, or the next page.")
                    .let {
                        // The cap applies before the Next line is added, so the final text can run
                        // past 14000 characters by that suffix.
                        if (response.next != null) it + "\n\nNext: ${response.next}" else it
                    },
                buildList {
                    // Summary always comes first; locations are added only when non-empty and the
                    // card only when a widget is present.
                    add(ToolOutput("summary", response.summary))
                    response.locations.takeIf { it.isNotEmpty() }?.let { add(ToolOutput("locations", it)) }
                    response.widget?.let { add(ToolOutput("card", it)) }
                },
            )
        } catch (refusal: ToolException) {
            ToolResult(
                refusal.message + refusal.detail?.let { "\nNext: $it" }.orEmpty(),
                ToolStatus.REFUSED,
                listOf(ToolOutput("summary", refusal.message)),
            )
        }
    }

    /** Hands name, description and parameters to the model as they are. */
    override fun toSpecification(): ToolSpecification =
        ToolSpecification.builder().name(name).description(description).parameters(parameters).build()
}
