/*
 * Declares the model service the loop talks to: chat sends one request and returns the reply, and
 * readsFolder says whether the service reads the folder itself.
 */
package app.tools

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * The language model service, handed in by the caller.
 */
interface ChatService {

    /** Whether the service reads the folder with its own tools. */
    val readsFolder: Boolean
        get() = false

    suspend fun chat(
        purpose: String,
        request: ChatRequest,
        isCancelled: () -> Boolean,
        onLoopText: (String) -> Unit,
    ): ChatResponse
}
