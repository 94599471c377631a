/*
 * Describes what the runner needs of every tool: a name, title and schema for the model, a read or
 * act effect, a timeout and the call itself. The defaults leave a tool uncached and unshortened,
 * and searched by its own description.
 */
package app.tools

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * A tool the model can call by name. [AgentTool] is the kind that runs with an [AgentContext];
 * any other tool is called through [invoke].
 */
interface Tool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema
    /**
     * READ or ACT. The test PlainTool derives isReadOnly from it.
     */
    val effect: ToolEffect
    val isReadOnly: Boolean
    val isSkill: Boolean

    /** How long a call may run before the loop stops it. */
    val timeoutMillis: Long
        get() = 60_000L

    /** Whether the tool's results are cached; false unless a tool says otherwise. */
    val isCached: Boolean
        get() = false

    suspend fun invoke(call: ToolCall): ToolResult

    /**
     * This is what the model is offered for this tool.
     */
    fun toSpecification(): ToolSpecification

    /** The text the model sees of a result; unchanged unless a tool shortens it. */
    fun shorten(text: String): String = text

    /** The text the tool search indexes as the description. */
    fun descriptionText(): String = description
}
