/*
 * Turns an agent-written trace into a "trace" widget in the chat. execute takes the trace either
 * as a JSON object or as a JSON string, which it parses, then passes it to the injected
 * TraceRunner. A Refused result becomes a ToolException with one "- problem" line per problem, so
 * the agent can fix the trace and resend it whole. A Compiled result becomes a ToolResponse whose
 * agent text comes from describeTrace and whose widget carries the compiled trace and its
 * warnings.
 */
package app.tools

import com.altatix.client.Json
import com.altatix.client.response.WidgetResponse
import com.altatix.datatrace.Trace
import com.altatix.datatrace.TraceInput
import com.altatix.datatrace.TraceProblem
import com.altatix.datatrace.TraceResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Puts a trace in the chat: an algorithm or a data structure stepped through frame by frame, handed
 * over whole in one call so the user can step back and forth.
 *
 * A trace that does not compile is handed back with the reasons.
 */
class ShowTraceTool(private val runner: TraceRunner = TraceRunner()) : AgentTool {
  override val name = "show_trace"
  override val title = "Drawing a trace"
  override val description =
    "Put a trace in the chat: an algorithm or a data structure stepped through on a small example, " +
      "the data drawn as cells with pointers and marks, one move per frame, which the user steps " +
      "back and forth. Use it to explain an algorithm (binary search, a sort, BFS), a data structure " +
      "(a stack, a queue, a hash map, a DP table) or what a piece of code does to its data, whether " +
      "or not it is in the codebase. Give `trace` as JSON in this shape:\n" + TraceShape.describe()

  /**
   * The property is declared as a string, yet execute also accepts an object node passed directly.
   */
  private val schema =
    JsonObjectSchema.builder()
      .addStringProperty(
        "trace",
        "The whole trace as JSON: {\"title\", \"code\"?, \"frames\": [...]}, as described.")
      .required("trace")
      .build()

  override val parameters get() = schema

  override suspend fun execute(input: JsonNode, context: AgentContext): ToolResponse {
    // path never returns null, so an absent trace skips the object branch and lands in the string
    // branch below.
    val raw = input.path("trace")
    val trace =
      if (raw.isObject) raw
      else
        try {
          // The blank-check ToolException is thrown inside the try, but the catch only handles
          // JacksonException, so that exception passes through unchanged. Valid JSON that is not
          // an object, such as a number, is parsed and handed to the runner as is.
          Json.mapper.readTree(
            raw.asString("").ifBlank {
              throw ToolException(message = "trace is required.", detail = "write the trace as JSON.")
            })
        } catch (e: JacksonException) {
          // originalMessage gives Jackson's error text, which the agent sees, with a hint to
          // resend the whole trace.
          throw ToolException(message = "The trace is not JSON: ${e.originalMessage}", detail = "write the whole trace as JSON.")
        }
    // Problems are joined by newlines below a single header line; the detail asks for every
    // problem to be fixed before the call is made again.
    return when (val result = runner.run(trace)) {
      is TraceResult.Refused ->
        throw ToolException(
          message =
            "The trace does not compile:\n" +
              result.problems.joinToString(separator = "\n", transform = ::describeProblem),
          detail = "fix every problem and call show_trace again with the whole trace.")
      is TraceResult.Compiled ->
        ToolResponse(
          text = describeTrace(result.trace, result.warnings),
          summary = "${result.trace.title} · ${result.trace.frames.size} steps",
          widget =
            WidgetResponse(
              cacheKey = ToolKeys.cacheKey(context),
              kind = "trace",
              title = result.trace.title,
              data = mapOf("trace" to result.trace, "warnings" to result.warnings)),
          next =
            "the trace is on screen and the user steps through it. Do not retell its frames; say in a " +
              "sentence or two what to watch for, then the idea in a few short steps if it helps.")
    }
  }

  /**
   * Builds the agent's view of the trace from a header line, an optional line about editable
   * inputs, one numbered line per frame and an optional warnings line. For example, frames "lo=0"
   * and "mid=3" with no inputs or warnings give the header followed by "1. lo=0" and "2. mid=3".
   */
  fun describeTrace(trace: Trace, warnings: List<String>): String {
    val text = StringBuilder()
    text.appendLine("The user now sees the trace \"${trace.title}\" in the chat, ${trace.frames.size} frames:")
    // The inputs line appears only when the trace has inputs; it uses trace.given and lists each
    // input by name.
    if (trace.inputs.isNotEmpty()) {
      text.appendLine(
        "Made by its program with ${trace.given}; the user can change " +
          "${trace.inputs.joinToString(transform = ::describeInput)} and run it again.")
    }
    // Frames are numbered from 1, matching the step count in the summary.
    trace.frames.forEachIndexed { index, frame -> text.appendLine("${index + 1}. ${frame.text}") }
    if (warnings.isNotEmpty()) {
      // Warnings are joined with "; " onto one line.
      text.appendLine("It may teach less well where: ${warnings.joinToString(separator = "; ")}")
    }
    // trimEnd removes the newline that appendLine leaves after the last line.
    return text.toString().trimEnd()
  }

  /**
   * Each problem's text comes from its own toString.
   */
  private fun describeProblem(problem: TraceProblem): String = "- $problem"

  /**
   * Only the name of each input is shown, not its value.
   */
  private fun describeInput(input: TraceInput): String = input.name
}
