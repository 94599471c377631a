/*
 * Carries a tool call's outcome. summary is the first line of the text, which is "" for empty
 * text, and success is shorthand for a SUCCESS result with outputs.
 */
package com.altatix.ai.agent

/** What a tool call gives back: the text for the model, its status and structured outputs. */
data class ToolResult(
    val text: String,
    val status: ToolStatus,
    val outputs: List<ToolOutput> = emptyList(),
) {
    /** The first line of the text. */
    val summary: String get() = text.lineSequence().first()

    companion object {
        fun success(text: String, outputs: List<ToolOutput>) = ToolResult(text, ToolStatus.SUCCESS, outputs)
    }
}
