/*
 * Tests how a ToolSource picks tools and how ToolMatcher ranks them. The source holds five fake
 * tools, two skills and a fallback name, plus an optional matcher for overrides. The files skill
 * has the caller editor; docs has none. Expected lists keep the order of the tools list.
 */
package app.tools

import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest
import kotlin.test.Test
import kotlin.test.assertEquals

class ToolSelectionTest {
    /**
     * write_file is the only mutating tool.
     */
    private val tools = listOf(
        FakeTool("write_file", isMutating = true, description = "Write a file in the folder."),
        FakeTool("read_file", description = "Read a file from the folder."),
        FakeTool("search_docs", description = "Search the documentation pages."),
        FakeTool("grep", description = "Search file contents for a pattern."),
        FakeTool("show_chart", description = "Draw a chart."),
    )

    private fun source(matcher: ToolMatcher? = null) = object : ToolSource {
        override val id = "test"
        override val toolRegistry = ToolRunner(tools)
        override val skills = listOf(
            SessionSkill("files", "Files.", "", listOf("read_file", "write_file"), callers = setOf("editor")),
            SessionSkill("docs", "Docs.", "", listOf("search_docs", "read_file")),
        )
        // These are expected as the skill names when no caller or request picks any.
        override val extraToolNames = setOf("fallback")
        override val overrides = matcher
    }

    @Test
    fun `a source picks tools by skill, mutation and overrides`() {
        val source = source()
        // For docs without mutation, write_file is left out and tools in no skill stay. read_file
        // comes first, as in the tools list, not as in the skill.
        assertEquals(listOf("read_file", "search_docs", "grep", "show_chart"), source.filterTools(setOf("docs"), false).map { it.name })
        // With mutation allowed, the files skill brings write_file back.
        assertEquals(listOf("write_file", "read_file", "grep", "show_chart"), source.filterTools(setOf("files"), true).map { it.name })
        val narrowed = source(ToolMatcher(tools, excludedNames = setOf("grep")))
        // With a matcher that excludes grep, the test expects only read_file and grep to remain.
        assertEquals(listOf("read_file", "grep"), narrowed.selectTools(setOf("files"), true, setOf("read_file"), null).map { it.name })
        // editor is a caller of files, and docs is asked for in the request, so both are picked.
        assertEquals(setOf("files", "docs"), source.getSkillNamesFor("editor", ChatContextRequest(listOf("docs"))))
        // An unknown caller with no request gives the fallback names.
        assertEquals(setOf("fallback"), source.getSkillNamesOrDefault("nobody", null))
        // Every tool except show_chart is counted as a folder reader.
        assertEquals(setOf("write_file", "read_file", "search_docs", "grep"), source.folderReaderNames)
        // write_file, read_file and show_chart are described as edit, read and show.
        assertEquals(listOf("edit", "read", "show"), listOf(tools[0], tools[1], tools[4]).map(source::describeTool))
    }

    @Test
    fun `matching ranks named tools first, keeps to allowed names and counts the rest`() {
        // use closes the matcher afterwards, and maxResults caps the hits at two. A query that is
        // a tool's name, even in backticks, padded with spaces and in another case, still finds
        // exactly that tool.
        ToolMatcher(tools, excludedNames = emptySet(), maxResults = 2).use { matcher ->
            assertEquals(setOf("search_docs"), matcher.matchNames(" `Search_Docs` ", tools, emptySet()))
            val matches = matcher.matchTools("search the file with grep", tools, emptySet())
            assertEquals("grep", matches.names.first())
            // Hits stop at maxResults, and more counts the matches left out, here two.
            assertEquals(2, matches.hits.size)
            assertEquals(2, matches.more)
            val allowed = matcher.matchTools("search the file with grep", tools, setOf("grep", "read_file"))
            // The names given as the last argument are left out of the results, so grep and
            // read_file are absent.
            assertEquals(listOf("search_docs", "write_file"), allowed.names)
        }
    }
}
