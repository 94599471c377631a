package app.tools

import com.altatix.ai.agent.ToolEffect

// These answer for every Tool, not only an AgentTool.

/**
 * An [AgentTool] decides this itself; any other tool counts when its name does not start with
 * `show_`.
 */
val Tool.isReadsFolder: Boolean
    get() = if (this is AgentTool) isReadsFolder else !name.startsWith("show_")

/**
 * Whether this tool has a side effect: an [AgentTool] says so itself, any other tool when its
 * [ToolEffect] acts.
 */
val Tool.isMutating: Boolean
    get() = if (this is AgentTool) isMutating else effect.acts

/** What kind of thing this is: an [AgentTool]'s own kind, else show, edit or read. */
val Tool.kindOf: String
    get() =
        if (this is AgentTool) kind
        else if (name.startsWith("show_")) "show"
        else if (effect.acts) "edit"
        else "read"

/**
 * True for a tool whose effect is [ToolEffect.READ], and for an [AgentTool] only when it is also
 * cached.
 */
val Tool.isPureRead: Boolean
    get() = effect == ToolEffect.READ && (this !is AgentTool || isCached)
