/*
 * Matches query text against tools through a search index that is built once, narrowed on each
 * call and closed with the matcher.
 */
package app.tools

import com.altatix.chatagent.ToolMatches

class ToolMatcher(
    tools: List<Tool>,
    val excludedNames: Set<String>,
    aliases: Map<String, List<String>> = emptyMap(),
    private val maxResults: Int = 3,
    skippedNames: Set<String> = excludedNames,
) : AutoCloseable {
    /**
     * Tools in skippedNames, which defaults to excludedNames, never enter the index, so no later
     * excluded set can bring them back.
     */
    private val index: ToolSearchIndex =
        ToolSearchIndex(tools.filterNot { it.name in skippedNames }, aliases)
    private val includedCount: Int = tools.count { it.name !in excludedNames }

    fun matchNames(query: String, tools: List<Tool>, excluded: Set<String>): Set<String> {
        val result = matchTools(query, tools, excluded)
        return result.names.toSet()
    }

    /**
     * Allowed names keep input order; maxResults, 3 by default, is the limit passed to search.
     */
    fun matchTools(query: String, tools: List<Tool>, excluded: Set<String>): ToolMatches {
        val allowed =
            tools.filterNot { it.name in excluded }.mapTo(linkedSetOf()) { tool -> tool.name }
        return index.search(query, allowed, maxResults)
    }

    fun filterTools(tools: List<Tool>, names: Set<String>, otherNames: Set<String>): List<Tool> {
        return tools.filter { tool -> tool.name in names || tool.name in otherNames }
    }

    override fun close() {
        index.close()
    }
}
