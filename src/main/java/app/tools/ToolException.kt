/*
 * Unchecked exception for tool failures, with optional detail beyond the message.
 */
package app.tools

class ToolException(
    override val message: String,
    val detail: String? = null,
) : RuntimeException(message)
