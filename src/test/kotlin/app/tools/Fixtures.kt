/*
 * Provides what the tests share: FakeTool, an AgentTool whose run the test supplies; PlainTool, a
 * Tool that answers through invoke; a context builder; a JSON reader; and the CHOICES message
 * line.
 */
package app.tools

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** An AgentTool whose run is given by the test. */
class FakeTool(
    override val name: String,
    override val isMutating: Boolean = false,
    override val timeoutMillis: Long = 60_000L,
    override val description: String = "A tool named $name.",
    private val run: suspend (JsonNode) -> ToolResponse = { ToolResponse("ran $name", name) },
) : AgentTool {
    override val title = name
    // An empty schema: these tools declare no parameters.
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

    // ctx is ignored, and the arguments go straight to run.
    override suspend fun execute(arguments: JsonNode, ctx: AgentContext) = run(arguments)
}

/** A Tool that is not an AgentTool, answering through invoke. */
class PlainTool(
    override val name: String,
    override val effect: ToolEffect = ToolEffect.READ,
    private val answer: (ToolCall) -> ToolResult,
) : Tool {
    override val title = name
    override val description = name
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
    /**
     * READ makes the tool read-only, and ACT makes it not.
     */
    override val isReadOnly = !effect.acts
    override val isSkill = false

    override suspend fun invoke(call: ToolCall) = answer(call)

    /**
     * The specification carries only the name.
     */
    override fun toSpecification(): ToolSpecification = ToolSpecification.builder().name(name).build()
}

/**
 * The agent id is agent and the call id is call-1. Leaving config or policy null lets tests check
 * the refusal given when nothing can be loaded.
 */
fun context(config: NameSet? = null, policy: AtomicNameSet? = null, tools: Set<String>? = null) =
    AgentContext("agent", "call-1", config = config, policy = policy, tools = tools)

fun json(text: String): JsonNode = Json.mapper.readTree(text)

/**
 * A message line in the form name {json}; tests take substringAfter(' ') to get the JSON alone.
 * Its two options give "2 choices".
 */
const val CHOICES = """show_choices {"question": "Which store?", "options": [{"label": "Postgres"}, {"label": "SQLite"}]}"""
