package app.tools

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.maker.MakerWording
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.output.FinishReason
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeout

// Runs the model's tool-calling loop for one turn.
@Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
class AgentLoop(
    private val model: ChatService,
    private val tools: ToolRunner,
    private val toolNames: Set<String>,
    private val wording: MakerWording,
    private val charBudget: Int,
    private val onToolRead: (ToolRead) -> Unit = {},
    private val onToolResult: (ToolOutcome) -> Unit = {},
) {
    /**
     * Runs the bounded tool loop for one turn and returns the final answer text.
     *
     * The model decides which tools to call (up to [rounds] rounds, then a forced text-only wrap-up).
     */
    suspend fun ask(
        base: String,
        message: String,
        rounds: Int,
    ): String = ModelCaller.call(wording.purpose) { runLoop(base, message, rounds) }

    // The tool loop itself; [ask] runs it through [ModelCaller].
    @Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
    private suspend fun runLoop(
        base: String,
        message: String,
        rounds: Int,
    ): String {
        val job = currentCoroutineContext().job
        val readsAllowed = PromptBuilder.readsFolderAllowed(model)
        // When folder reading is allowed, folder-reading tools are left out of the specifications
        // and named in the system note instead.
        val specs =
            tools.tools
                .filterNot { readsAllowed && it.isReadsFolder }
                .map { it.toSpecification() }
        // The hint is added when at least one tool does not mutate.
        val hint = if (tools.tools.any { !it.isMutating }) "\n\n" + PromptText.hint() else ""
        val folderNote =
            PromptBuilder.folderNote(
                if (readsAllowed) tools.tools.filter(Tool::isReadsFolder).map(Tool::name) else emptyList(),
            )
        val messages: MutableList<ChatMessage> =
            mutableListOf(
                SystemMessage.from(base + (if (folderNote.isEmpty()) "" else "\n\n" + folderNote) + hint),
                UserMessage.from(message),
            )
        // Only tools outside [toolNames] are budgeted; this counts characters of their output, not tokens.
        var budget = charBudget
        var round = 0
        while (round < rounds) {
            // A cancelled turn must stop before asking the model, not only between two different awaits.
            currentCoroutineContext().ensureActive()
            // This fires once, before the last model call in the loop. With rounds at zero or
            // below the loop never runs, and only the wrap-up request below is sent.
            if (round == rounds - 1) messages += UserMessage.from(wording.lastRound)
            val request =
                ChatRequest
                    .builder()
                    .messages(messages)
                    .toolSpecifications(specs)
                    .build()
            val response =
                model.chat(
                    purpose = wording.purpose,
                    request = request,
                    isCancelled = job::isCancelled,
                    onLoopText = {},
                )
            val reply = MessageMapper.toAiMessage(response.aiMessage(), round)

            // A reply cut off at the output ceiling may hold truncated calls, so none of them is run.
            val cut = response.finishReason() == FinishReason.LENGTH
            val calls = if (cut) emptyList() else reply.toolExecutionRequests().orEmpty()
            messages += reply
            if (cut) {
                // Each call in a cut-off reply still gets a result message, so every request in
                // the history is followed by an answer even though nothing ran.
                for (lost in reply.toolExecutionRequests().orEmpty()) {
                    messages +=
                        ToolExecutionResultMessage.from(
                            lost.id(),
                            lost.name(),
                            "Not run: your reply was cut off at the output limit while writing this call. " +
                                "Ask for it again, with less in it.",
                        )
                }
            }

            // A reply with no calls is the answer, unless it was cut off and there is wording
            // to ask for a shorter one.
            if (calls.isEmpty()) {
                val followUp = wording.tooLong
                // A retry for a shorter reply uses up a round. If this was the last round, the
                // loop ends and the wrap-up answers instead.
                if (cut && followUp != null) {
                    messages += UserMessage.from(followUp)
                    round++
                    continue
                }
                return reply.text().orEmpty()
            }

            // A call that could not be read is answered with an error instead of being run.
            for ((index, call) in calls.withIndex()) {
                val id = call.id()
                val name = call.name()
                val args = call.arguments() ?: "{}"
                val unknown = name !in toolNames
                // This check comes before the budget check, so an unreadable call is never refused
                // as spent and never counts against the budget.
                if (name == "unreadable_tool_call") {
                    messages += ToolExecutionResultMessage.from(id, name, ToolErrors.unreadable().text)
                    continue
                }
                // The budget is only lowered after a tool runs, so it can go below zero. For
                // example, with 100 left, an output of 250 leaves -150, and every later call
                // outside [toolNames] is refused.
                if (unknown && budget <= 0) {
                    messages += ToolExecutionResultMessage.from(id, name, wording.spent)
                    continue
                }
                // The reply's text goes along as a preamble only with the first call of a round.
                onToolRead(ToolRead(name, args, reply.text()?.trim()?.takeIf { it.isNotEmpty() }.takeIf { index == 0 }))
                val outcome = executeTool(name, args, id)
                onToolResult(outcome)
                // The full output is counted, before [shorten] trims what the model sees.
                if (unknown) budget -= outcome.output.text.length
                // The tool may shorten its own output before it goes back to the model.
                val observation = tools.findTool(name)?.shorten(outcome.output.text) ?: outcome.output.text
                messages += ToolExecutionResultMessage.from(id, name, observation)
            }
            round++
        }

        // Final forced answer: NONE blocks further tool calls while the tool specifications stay in the request.
        val wrap =
            ChatRequest
                .builder()
                .messages(messages + UserMessage.from(wording.answerNow))
                .toolSpecifications(specs)
                .toolChoice(ToolChoice.NONE)
                .build()
        val final =
            model.chat(
                purpose = wording.purpose,
                request = wrap,
                isCancelled = job::isCancelled,
                onLoopText = {},
            )
        // If the wrap-up reply has no text, the answer is an empty string.
        return final.aiMessage().text().orEmpty()
    }

    private suspend fun executeTool(
        name: String,
        args: String,
        id: String,
    ): ToolOutcome {
        val entry = tools.findTool(name)
        // Tools that [findTool] does not return get a 60 second limit.
        val timeout = entry?.timeoutMillis ?: 60_000L
        return try {
            withTimeout(timeout.milliseconds) {
                // Each call gets a fresh agent id from the purpose and a random UUID, and the call id
                // goes in as the agent name.
                tools.callTool(name, args, AgentContext(agentId = "${wording.purpose}-${UUID.randomUUID()}", agentName = id))
            }
        } catch (error: TimeoutCancellationException) {
            // A known tool that ran too long answers with a timeout result; otherwise the timeout is rethrown.
            if (entry == null) throw error
            // The timeout becomes a normal result, so the loop goes on and the model sees it.
            ToolErrors.timeout(entry, timeout).let { ToolOutcome(it.status, ToolResponse(it.text, it.summary)) }
        }
    }
}
