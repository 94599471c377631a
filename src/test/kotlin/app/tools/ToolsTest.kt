/*
 * Tests the built-in tools through a one-tool ToolRunner. show_choices builds a card,
 * request_skills loads skills into a NameSet, search_tools loads found tools into an
 * AtomicNameSet, and show_trace compiles traces. Each refusal case is checked by its summary.
 * TraceRunner's empty and repeated frames are checked by calling it directly.
 */
package app.tools

import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionSkill
import com.altatix.client.Json
import com.altatix.client.response.WidgetResponse
import com.altatix.datatrace.TraceResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ToolsTest {
    /**
     * Two skills, each bringing one tool; only their ids and tool names are checked.
     */
    private val skills = listOf(
        SessionSkill("traces", "Step through code.", "Use show_trace.", listOf("show_trace")),
        SessionSkill("choices", "Ask the user.", "Use show_choices.", listOf("show_choices")),
    )
    /**
     * The two frames differ in their pointer and mark, so they give no warning. target is the
     * input, and 7 is its given value.
     */
    private val trace = """{"title": "Find 7", "frames": [{"text": "Look", "cells": [1, 7], "pointers": {"mid": 0}},
        {"text": "Found", "cells": [1, 7], "marks": [1]}], "inputs": ["target"], "given": {"target": 7}}"""

    /**
     * Each call builds a fresh runner, so capping and failure handling apply as they do in a turn.
     * The default context has no config or policy.
     */
    private suspend fun call(tool: Tool, args: String, ctx: AgentContext = context()) = ToolRunner(listOf(tool)).callTool(tool.name, args, ctx)

    @Test
    fun `show_choices puts a choices card and says to wait`() = runBlocking {
        // The options are A with detail, a second A, B, and one with no label.
        val result = call(AskChoicesTool(), """{"question": "Pick", "multiple": true,
            "options": [{"label": "A", "detail": "first"}, {"label": "A"}, {"label": "B"}, {"detail": "no label"}]}""")
        val card = result.output.widget!!
        assertEquals("choices", card.kind)
        // The repeated A and the unlabelled option are dropped, leaving two.
        assertEquals(listOf("A", "B"), (card.data["options"] as List<*>).map { (it as Map<*, *>)["label"] })
        assertEquals(true, card.data["multiple"])
        // multiple adds "several allowed" to the text.
        assertTrue(result.output.text.startsWith("The user now sees the question \"Pick\" with 2 choices, several allowed."))
        assertEquals("stop here and wait: do not answer the question yourself or ask it again in words.", result.output.next)
    }

    @Test
    fun `show_choices refuses a missing question or a wrong number of options`() = runBlocking {
        // Seven numbered options, for the too-many case.
        val seven = (1..7).joinToString { """{"label": "$it"}""" }
        // No question, one option and seven options are all refused; the two options of CHOICES
        // pass elsewhere.
        for (args in listOf("""{"options": [{"label": "A"}, {"label": "B"}]}""", """{"question": "Q", "options": [{"label": "A"}]}""",
            """{"question": "Q", "options": [$seven]}""")) {
            assertEquals(ToolStatus.REFUSED, call(AskChoicesTool(), args).status)
        }
    }

    @Test
    fun `request_skills loads skills into the config and names their tools`() = runBlocking {
        // The config that loaded skill ids go into; it starts empty.
        val config = NameSet(emptySet(), emptySet())
        // " Traces " is trimmed and lower-cased to the id traces.
        val loaded = call(LoadSkillsTool(skills), """{"skills": [" Traces "]}""", context(config = config))
        assertEquals(setOf("traces"), config.snapshot())
        assertTrue(loaded.output.text.startsWith("Loaded: traces. From your next step you can call: show_trace."))
        val again = call(LoadSkillsTool(skills), """{"skills": ["traces"]}""", context(config = config))
        // Loading the skill again is not an error; the text says it is already loaded.
        assertTrue(again.output.text.startsWith("Already loaded: traces."))
    }

    @Test
    fun `request_skills refuses an empty request, an unknown id and a context without config`() = runBlocking {
        val config = NameSet(emptySet(), emptySet())
        // An entry that is only spaces counts as no skill at all.
        assertEquals("skills is required.", call(LoadSkillsTool(skills), """{"skills": [" "]}""", context(config = config)).output.summary)
        // One unknown id refuses the whole request, so traces is not loaded either, as the next
        // line checks.
        assertEquals("There is no skill named nope.", call(LoadSkillsTool(skills), """{"skills": ["traces", "nope"]}""", context(config = config)).output.summary)
        assertEquals(emptySet(), config.snapshot())
        // Without a config in the context, nothing can be loaded.
        assertEquals("Skills cannot be changed here.", call(LoadSkillsTool(skills), """{"skills": ["traces"]}""").output.summary)
    }

    /**
     * A source of show_choices and show_trace; when searchable is false it has no matcher.
     */
    private fun source(searchable: Boolean) = object : ToolSource {
        val tools = listOf(AskChoicesTool(), ShowTraceTool())
        override val id = "test"
        override val toolRegistry = ToolRunner(tools)
        override val overrides = if (searchable) ToolMatcher(tools, excludedNames = emptySet()) else null
    }

    @Test
    fun `search_tools loads the tools that match`() = runBlocking {
        // The policy that search_tools loads found tools into.
        val policy = AtomicNameSet()
        val tool = SearchToolsTool { source(true) }
        val found = call(tool, """{"query": "draw a trace of an algorithm"}""", context(policy = policy))
        // The first line names the match, notes that it is loaded for the next step, and gives its
        // description.
        assertEquals("- `show_trace` (loaded for your next step): Drawing a trace", found.output.text.lines().first())
        assertEquals(setOf("show_trace"), policy.snapshot())
        val again = call(tool, """{"query": "draw a trace of an algorithm"}""", context(policy = policy))
        // A second search finds the tool already loaded and adds nothing.
        assertEquals("- `show_trace` (already loaded): Drawing a trace", again.output.text)
    }

    @Test
    fun `search_tools answers a known name, no match, no searcher, no policy and no query`() = runBlocking {
        val policy = AtomicNameSet()
        // show_choices is among the context's tools, so it counts as already available.
        val known = context(policy = policy, tools = setOf("show_choices"))
        val searchable = SearchToolsTool { source(true) }
        // A name in backticks, in any case, is answered directly without a search.
        assertEquals("show_choices: already available", call(searchable, """{"query": "`Show_Choices`"}""", known).output.summary)
        assertEquals("No match", call(searchable, """{"query": "zebra"}""", known).output.summary)
        // A source without a matcher has nothing to add.
        assertEquals("Every tool is already available here.", call(SearchToolsTool { source(false) }, """{"query": "trace"}""", known).output.summary)
        // With no policy in the context, the request is refused.
        assertEquals("Tools cannot be changed here.", call(searchable, """{"query": "trace"}""").output.summary)
        assertEquals("query is required.", call(searchable, "{}", known).output.summary)
        // None of these calls loaded a tool.
        assertEquals(emptySet(), policy.snapshot())
    }

    @Test
    fun `show_trace compiles a trace given as an object or as a string`() = runBlocking {
        // The same trace is given as an object and as a JSON string; writeValueAsString quotes and
        // escapes it.
        for (args in listOf("""{"trace": $trace}""", """{"trace": ${Json.mapper.writeValueAsString(trace)}}""")) {
            val result = call(ShowTraceTool(), args)
            assertEquals("trace", (result.output.widget as WidgetResponse).kind)
            // The text gives the title and frame count, the given values written compactly, the
            // names the user can change, and each frame's text in order.
            assertEquals(
                "The user now sees the trace \"Find 7\" in the chat, 2 frames:\n" +
                    "Made by its program with {\"target\":7}; the user can change target and run it again.\n1. Look\n2. Found",
                result.output.text.substringBefore("\n\nNext:"),
            )
        }
    }

    @Test
    fun `show_trace refuses a missing trace, text that is not JSON, and lists every problem`() = runBlocking {
        assertEquals("trace is required.", call(ShowTraceTool(), "{}").output.summary)
        assertTrue(call(ShowTraceTool(), """{"trace": "not json"}""").output.summary.startsWith("The trace is not JSON: "))
        // One frame with every fault: no title, no text, pointer p at 3 in one cell, and a mark at
        // -1.
        val bad = call(ShowTraceTool(), """{"trace": {"frames": [{"cells": [1], "pointers": {"p": 3}, "marks": [-1]}]}}""")
        assertEquals(ToolStatus.REFUSED, bad.status)
        // All four problems are listed, in the order run finds them.
        assertEquals(
            "The trace does not compile:\n- title: is missing.\n- frames[0]: has no text.\n" +
                "- frames[0].pointers.p: 3 is outside its 1 cells.\n- frames[0].marks: -1 is outside its 1 cells.",
            bad.output.text.substringBefore("\nNext:"),
        )
    }

    @Test
    fun `a trace with no frames is refused and a frame that draws the same is a warning`() {
        // A title with an empty frames array gives exactly one problem.
        val empty = TraceRunner().run(json("""{"title": "T", "frames": []}""")) as TraceResult.Refused
        assertEquals(listOf("frames: give at least one frame."), empty.problems.map { it.toString() })
        // The two frames differ only in text, which is not compared, so frame 2 gives a warning.
        val same = TraceRunner().run(json("""{"title": "T", "frames": [{"text": "a", "cells": [1]}, {"text": "b", "cells": [1]}]}"""))
        assertEquals(listOf("frame 2 draws the same as frame 1"), (same as TraceResult.Compiled).warnings)
    }
}
