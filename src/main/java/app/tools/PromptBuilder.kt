/*
 * Answers two questions the system prompt needs: whether the service reads the folder itself, and
 * which folder note to add.
 */
package app.tools

/**
 * The parts of the system prompt that depend on the model service.
 */
object PromptBuilder {

    fun readsFolderAllowed(model: ChatService): Boolean = model.readsFolder

    /** The note on reading the folder, or "" when no tool reads it. */
    fun folderNote(names: List<String>): String = if (names.isEmpty()) "" else ToolSource.FOLDER_READ_PROMPT
}
