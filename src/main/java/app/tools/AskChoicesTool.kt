/*
 * Shows the user a card of choices and tells the agent to wait. execute reads the question and
 * options from the model's JSON input, trims and dedupes them, then checks that 2 to 6 are left.
 * It returns a ToolResponse with two parts: a short text note for the agent, and a "choices"
 * widget for the user, keyed by ToolKeys.cacheKey(context). The schema only tells the model what
 * shape to send, so execute checks every field again itself.
 */
package app.tools

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Asks the user one question as a card of choices to click. The agent stops after the call, and
 * the pick arrives as the next question.
 */
class AskChoicesTool : AgentTool {
  override val name = "show_choices"
  override val title = "Asking you to choose"
  override val description =
    "Ask the user one question as a card of choices to click, when you cannot go on without their " +
      "decision (record against the real backend or mocks, which variant of a flow, which data). " +
      "Never ask in prose. Give 2 to 6 options; set multiple=true when several may be picked. " +
      "After calling it, stop: their pick arrives as the next question."

  /**
   * Built once per tool instance; parameters hands back the same schema on every call.
   */
  private val schema =
    JsonObjectSchema.builder()
      .addStringProperty("question", "The question, in one short sentence.")
      .addProperty(
        "options",
        JsonArraySchema.builder()
          .description("2 to 6 choices, the recommended one first.")
          .items(
            JsonObjectSchema.builder()
              .addStringProperty("label", "The choice, in a few words.")
              .addStringProperty("detail", "Optional: what it means or costs, in one sentence.")
              .required("label")
              .build())
          .build())
      .addBooleanProperty("multiple", "true when several choices may be picked together.")
      .required("question", "options")
      .build()

  override val parameters get() = schema

  override suspend fun execute(input: JsonNode, context: AgentContext): ToolResponse {
    // When readString gives null for the question, the call fails here, before any option is read.
    val question = JsonNodes.readString(input, "question")
      ?: throw ToolException(message = "question is required.")
    // Options without a label are dropped; only the first option per label is kept.
    val options = (input.get("options")?.let { if (it.isArray) it else null }?.mapNotNull { node ->
      val label = JsonNodes.readString(node, "label")?.take(80) ?: return@mapNotNull null
      // The detail key is always present but may hold null; when present it is cut to 200
      // characters.
      mapOf(
        "label" to label,
        "detail" to JsonNodes.readString(node, "detail")?.take(200))
    } ?: emptyList()).distinctBy { it["label"] }
    // The count is checked after the dedupe: labels [A, A, B] collapse to 2 and pass, [A, A]
    // collapse to 1 and fail, and 7 distinct labels fail too.
    if (options.size !in 2..6) {
      throw ToolException(message = "Give 2 to 6 options, each with a label.")
    }
    // When the multiple field is missing, the elvis gives false; when it is present, asBoolean
    // converts it, with false as the fallback.
    val multiple = input.get("multiple")?.asBoolean(false) ?: false
    // The question is cut to 200 characters wherever it is shown; only the null check above saw
    // the full text.
    return ToolResponse(
      text =
        "The user now sees the question \"${question.take(200)}\" with ${options.size} choices" +
          (if (multiple) ", several allowed" else "") + ".",
      summary = question.take(200),
      widget =
        WidgetResponse(
          cacheKey = ToolKeys.cacheKey(context),
          kind = "choices",
          title = question.take(200),
          data =
            mapOf(
              "question" to question.take(200),
              "options" to options,
              "multiple" to multiple)),
      next = "stop here and wait: do not answer the question yourself or ask it again in words.")
  }
}
