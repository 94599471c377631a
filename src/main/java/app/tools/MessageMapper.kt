/*
 * Stands between the model's reply and the tool runner: toAiMessage takes the reply and the round
 * number and returns a copy the loop can run.
 */
package app.tools

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage

/**
 * Makes the model's reply safe for the loop: every tool request gets an id, and a request that
 * cannot be read is renamed `unreadable_tool_call`.
 */
object MessageMapper {

    /**
     * A reply without tool calls comes back as the same object. In a rebuilt request, a blank or
     * null id becomes call-<round>-<index>; for example, the third request of round 2 gets
     * call-2-2.
     */
    fun toAiMessage(message: AiMessage, round: Int): AiMessage {
        val requests = message.toolExecutionRequests().orEmpty()
        if (requests.isEmpty()) return message
        return message.toBuilder()
            .toolExecutionRequests(
                requests.mapIndexed { index, request ->
                    val args = request.arguments()
                    // Readable means a non-blank name and arguments that are blank or parse to a
                    // JSON object. [1] parses but is an array, and text that throws while parsing
                    // counts as false.
                    val readable = !request.name().isNullOrBlank() &&
                        (args.isNullOrBlank() || runCatching { Json.mapper.readTree(args).isObject }.getOrDefault(false))
                    request.toBuilder()
                        .id(request.id()?.takeIf { it.isNotBlank() } ?: "call-$round-$index")
                        .apply { if (!readable) name("unreadable_tool_call") }
                        .build()
                },
            )
            .build()
    }
}
