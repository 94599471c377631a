package app.tools

/**
 * Thrown by a plain [Tool] to refuse a call; [ToolRunner] turns it into a refusal.
 */
class ToolFailure(override val message: String) : RuntimeException(message)
