package app.tools

/**
 * Caps a tool's text for the model.
 */
object OutputTrimmer {

    /** Returns [text] as it is when it fits in [limit]; else its first [limit] characters and a line that says so. */
    fun trim(text: String, limit: Int, nextStep: String): String =
        if (text.length <= limit) text
        else text.take(limit) + "\n\n[Cut at $limit of ${text.length} characters. $nextStep]"
}
