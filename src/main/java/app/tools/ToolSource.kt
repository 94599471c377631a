package app.tools

import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest

/**
 * A source of tools: an id, the registry it draws on, session skills, and the filters that pick
 * the tools a request sees.
 */
interface ToolSource {
    val id: String
    val toolRegistry: ToolRunner
    /**
     * With no skills, every tool counts as unclaimed, so filterTools keeps all tools that pass the
     * mutation check.
     */
    val skills: List<SessionSkill> get() = emptyList()

    val roundLimit: Int? get() = null

    /**
     * Writes and strict mode stay off unless a source overrides these.
     */
    val isWriteAllowed: Boolean get() = false

    val isStrict: Boolean get() = false

    /** Names of the registry's tools that read the folder. */
    val folderReaderNames: Set<String> get() = toolRegistry.tools.filter { it.isReadsFolder }.map { it.name }.toSet()
    /**
     * Follows folderReaderNames, so overriding that set also changes this flag.
     */
    val readsFolder: Boolean get() = folderReaderNames.isNotEmpty()

    fun isSkipped(tool: Tool): Boolean = false

    /**
     * The fallback that getSkillNamesOrDefault returns when no skill is picked for a name.
     */
    val extraToolNames: Set<String> get() = emptySet()

    /**
     * Ids of the session skills picked for [name]: those that [SessionSkill.calledBy] it, and those
     * the request lists in its `skills`.
     */
    fun getSkillNamesFor(name: String, request: ChatContextRequest?): Set<String> = skills
        .filter { it.calledBy(name) || it.id in request?.skills.orEmpty() }
        .map { it.id }
        .toSet()

    /** The skills picked by [getSkillNamesFor], or [extraToolNames] when none are. */
    fun getSkillNamesOrDefault(name: String, request: ChatContextRequest?): Set<String> =
        getSkillNamesFor(name, request).ifEmpty { extraToolNames }

    /**
     * Drops tools that [isMutating] flags unless [allowMutating] is set, and tools claimed only by
     * skills outside [names]. Tools claimed by no skill are kept.
     */
    fun filterTools(names: Set<String>, allowMutating: Boolean): List<Tool> = toolRegistry.tools.filter { tool ->
        if (!allowMutating && tool.isMutating) return@filter false
        // The skills that list this tool; this local shadows the interface's skills property.
        val skills = skills.filter { tool.name in it.tools }
        // One picked skill is enough: a tool listed by skills a and b survives with names = {b}.
        skills.isEmpty() || skills.any { skill -> skill.id in names }
    }

    /** The name-level tool overrides, or null when there are none. */
    val overrides: ToolMatcher? get() = null

    /** Names the overrides exclude; empty when there are no overrides. */
    fun getOverrideNames(request: ChatContextRequest?): Set<String> = overrides?.excludedNames ?: emptySet()

    /** Applies the skill and mutation filters, then the name-level overrides. */
    fun selectTools(names: Set<String>, allowMutating: Boolean, extraNames: Set<String>, request: ChatContextRequest?): List<Tool> {
        val base = filterTools(names, allowMutating)
        // Without overrides, the filtered list is returned as is, and neither extraNames nor
        // getOverrideNames is used.
        return overrides?.filterTools(base, extraNames, getOverrideNames(request)) ?: base
    }

    /** Describes [tool], by default with [kindOf]. */
    fun describeTool(tool: Tool): String = tool.kindOf

    companion object {
        /** Prompt text on reading the folder. */
        internal const val FOLDER_READ_PROMPT =
            "# Reading the folder\n" +
                "- The folder is open to you, read-only, and you read it yourself with your own tools: search, list and read its\n" +
                "  files as you would working on a codebase. `glob`, `grep` and `read_file` are not among your tools here: where\n" +
                "  these instructions name them, use your own instead.\n" +
                "- Never change a file, and never run the project's code, its tests, a build or an install.\n" +
                "- Each read costs the user time: read what the task needs, several things at once when you can foresee them, and\n" +
                "  stop when you have it.\n" +
                "- Say nothing before or between your reads: your reply is what the user reads, and nothing else."
    }
}
