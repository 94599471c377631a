package com.altatix.ai.session

/**
 * A skill of the session: a prompt and the tools it brings, picked by request or by its callers.
 */
data class SessionSkill(
    val id: String,
    val description: String,
    val prompt: String,
    val tools: List<String>,
    val callers: Set<String> = emptySet(),
) {
    /** True when this skill names [name] among its callers. */
    fun calledBy(name: String): Boolean = name in callers
}
