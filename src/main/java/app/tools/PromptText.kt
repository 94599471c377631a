/*
 * Holds the fixed text that tells the model it may batch read-only calls.
 */
package app.tools

object PromptText {

    /** Added to the system prompt when some tool does not mutate. */
    fun hint(): String =
        "Tools that only read may be called several at once in one step: when you can foresee several reads, " +
            "ask for them together."
}
