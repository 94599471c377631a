// A stand-in for a language model service, which is not rebuilt here. It answers from the request
// it is given, so that AgentLoop runs a whole turn in the example and the tests.
package stubs

import app.tools.ChatService
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason

/**
 * While no tool result has come back, each line `tool_name {json arguments}` of the last user
 * message that names one of the request's tools becomes a call. Otherwise, and always when the
 * tool choice is NONE, it answers with the tool results it was sent, or the user's message.
 */
class StandInModel : ChatService {

    override suspend fun chat(
        purpose: String,
        request: ChatRequest,
        isCancelled: () -> Boolean,
        onLoopText: (String) -> Unit,
    ): ChatResponse {
        val messages = request.messages()
        val results = messages.filterIsInstance<ToolExecutionResultMessage>()
        val message = messages.filterIsInstance<UserMessage>().last().singleText()
        val names = request.toolSpecifications().orEmpty().map { it.name() }.toSet()
        if (results.isEmpty() && request.toolChoice() != ToolChoice.NONE) {
            val calls = message.lines()
                .map { it.trim() }
                .filter { it.substringBefore(' ') in names }
                .mapIndexed { index, line ->
                    ToolExecutionRequest.builder()
                        .id("call-$index")
                        .name(line.substringBefore(' '))
                        .arguments(line.substringAfter(' ', "{}"))
                        .build()
                }
            if (calls.isNotEmpty()) return reply(AiMessage.from(calls), FinishReason.TOOL_EXECUTION)
        }
        val text = if (results.isEmpty()) "You said: $message"
        else results.joinToString("\n") { "${it.toolName()}: ${it.text().lineSequence().first()}" }
        return reply(AiMessage.from(text), FinishReason.STOP)
    }

    private fun reply(message: AiMessage, reason: FinishReason) =
        ChatResponse.builder().aiMessage(message).finishReason(reason).build()
}
