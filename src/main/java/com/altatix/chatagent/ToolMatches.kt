/*
 * Wraps tool hits with a count, more, that defaults to zero.
 */
package com.altatix.chatagent

data class ToolMatches(val hits: List<ToolHit>, val more: Int = 0) {
    val names: List<String> get() = hits.map { it.tool.name }

    companion object {
        val NONE = ToolMatches(emptyList())
    }
}
