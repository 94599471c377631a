package app.tools

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/**
 * Runs a tool by name and returns the response the model reads plus what the response panel
 * shows.
 *
 * An [AgentTool] runs directly; any other tool goes through [executeTool]. Both converge on
 * one [ToolResponse].
 *
 * A failure comes back as a refusal, or as an unknown status when the tool may have taken
 * effect.
 */
class ToolRunner(val tools: List<Tool>) {

  private val toolsByName = tools.associateBy { it.name }
  /**
   * associateBy keeps only the last tool for a repeated name, so this size check is what stops a
   * shared name from hiding a tool.
   */
  init { require(toolsByName.size == tools.size) { "Two tools share a name" } }

  fun findTool(name: String): Tool? = toolsByName[name]

  /**
   * Runs the named tool and always returns a reply for the model, with the tool's text
   * trimmed and its next step appended.
   */
  suspend fun callTool(toolName: String, argsJson: String, ctx: AgentContext): ToolOutcome {
    val tool = toolsByName[toolName] ?: return refuse(
      "There is no tool named $toolName.",
      "use one of: ${toolsByName.keys.joinToString()}.")

    val node = try {
      // Blank arguments read as an empty object, so a tool that takes no arguments can be called
      // with "".
      Json.mapper.readTree(argsJson.ifBlank { "{}" })
    } catch (e: Exception) {
      return refuse("The arguments were not valid JSON.",
                    "call $toolName again with a JSON object.")
    }

    return try {
      val raw = when (tool) {
        is AgentTool     -> tool.execute(node, ctx)
        else             -> executeTool(tool, node, ctx)
      }
      // The text is capped at 14,000 characters. The next step is appended after trimming, so it
      // always survives the cap.
      val trimmed = OutputTrimmer.trim(raw.text, 14_000,
        nextStep = "Call $toolName again for less: a narrower query, a smaller range, or the next page.")
      val text = trimmed + (raw.next?.let { "\n\nNext: $it" } ?: "")
      ToolOutcome(ToolStatus.SUCCESS, ToolResponse(
        text      = text,
        summary   = raw.summary,
        locations = raw.locations,
        widget    = raw.widget,
        next      = raw.next))
    } catch (e: ToolException) {
      refuse(e.message, e.detail)
    } catch (e: Exception) {
      // Rethrows only if this coroutine was itself cancelled. A CancellationException raised while
      // still active is handled as an ordinary failure.
      if (e is CancellationException) coroutineContext.ensureActive()
      // The message is cut to 200 characters so a long tool error stays one short log line.
      System.err.println("Tool $toolName failed: ${e::class.simpleName}: ${e.message?.take(200)}")
      // A tool that mutates can fail part-way and have done some of its work.
      if (tool.isMutating) {
        ToolOutcome(ToolStatus.UNKNOWN, buildReply(
          "$toolName failed part-way, and may have taken effect.",
          "check what it changed before trying again, and tell the user what you could not confirm."))
      } else {
        refuse("$toolName failed unexpectedly.",
               "go on without it, and tell the user what you could not check.")
      }
    }
  }

  /**
   * Calls the tool within the agent's context and converts its result; a [ToolFailure]
   * becomes a [ToolException].
   */
  private suspend fun executeTool(tool: Tool, node: JsonNode, ctx: AgentContext): ToolResponse {
      val result = try {
        withContext(ctx) {
          tool.invoke(ToolCall(id = ctx.agentName, toolName = tool.name, arguments = node))
        }
      } catch (e: ToolFailure) {
        // Only a ToolFailure becomes a refusal here. Any other exception reaches the generic
        // handler in callTool.
        throw ToolException(e.message)
      }
      return toReply(result)
    }

  /** Builds a reply whose summary is the first line of [text]. */
  private fun buildReply(text: String, nextStep: String?): ToolResponse =
    ToolResponse(
      text = text + (nextStep?.let { "\nNext: $it" } ?: ""),
      summary = text.lineSequence().firstOrNull().orEmpty())

  companion object {
    fun toReply(result: ToolResult): ToolResponse {
      // REFUSED and FAILED both throw a ToolException, so callTool reports them as refusals, never
      // UNKNOWN, even for a mutating tool.
      if (result.status == ToolStatus.REFUSED || result.status == ToolStatus.FAILED) {
        throw ToolException(result.text)
      }
      // A "summary" output replaces result.summary only when its value is a String.
      val summary = result.outputs.firstOrNull { it.kind == "summary" }?.value as? String
        ?: result.summary
      // Entries that are not CodeLocation are dropped.
      val locations = (result.outputs.firstOrNull { it.kind == "locations" }?.value as? List<*>)
        ?.filterIsInstance<CodeLocation>() ?: emptyList()
      val widget = result.outputs.firstOrNull { it.kind == "card" }
        ?.value as? WidgetResponse
      return ToolResponse(result.text, summary, locations, widget)
    }
  }

  private fun refuse(reply: String, nextStep: String?): ToolOutcome =
    ToolOutcome(ToolStatus.REFUSED, buildReply(reply, nextStep))
}
