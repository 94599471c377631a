/*
 * Tests ToolRunner.callTool and what surrounds it: long text is capped, each kind of failure
 * becomes a status and text, and duplicate names are rejected. It also covers ScopedTool wrappers
 * and AgentTools invoked without a runner.
 */
package app.tools

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.WidgetResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ToolRunnerTest {

    @Test
    fun `callTool runs a tool by name, capping its text`() = runBlocking {
        // 20 000 characters, more than the cap, with a next step that must survive the cut.
        val long = FakeTool("long") { ToolResponse("x".repeat(20_000), "long", next = "go on") }
        val plain = PlainTool("plain") { ToolResult.success("got ${it.arguments}", listOf(ToolOutput("summary", "plain summary"))) }
        val runner = ToolRunner(listOf(long, plain))
        val capped = runner.callTool("long", "", context()).output.text
        // The runner keeps 14 000 characters and appends OutputTrimmer's note: "Cut at 14000 of
        // 20000 characters" followed by a hint to call long again.
        assertTrue(capped.startsWith("x".repeat(14_000) + "\n\n[Cut at 14000 of 20000 characters. Call long again"))
        // The tool's next step comes after the cut note, not inside the cut text.
        assertTrue(capped.endsWith("\n\nNext: go on"))
        val result = runner.callTool("plain", """{"a": 1}""", context())
        assertEquals(ToolStatus.SUCCESS, result.status)
        // The PlainTool gets parsed arguments, so {"a": 1} comes back written compactly as
        // {"a":1}.
        assertEquals("""got {"a":1}""", result.output.text)
        // The summary comes from the summary output, not from the first line of the text.
        assertEquals("plain summary", result.output.summary)
    }

    @Test
    fun `failures come back refused, or unknown for a mutating tool`() = runBlocking {
        // There is one tool per failure path: a ToolException, an unexpected error, the same error
        // in a mutating tool, a ToolFailure, and a FAILED result.
        val runner = ToolRunner(listOf(
            FakeTool("refuses") { throw ToolException("No.", "try else.") },
            FakeTool("breaks") { error("boom") },
            FakeTool("writes", isMutating = true) { error("boom") },
            PlainTool("fails") { throw ToolFailure("Cannot.") },
            PlainTool("answers-failed", ToolEffect.ACT) { ToolResult("Failed.", ToolStatus.FAILED) },
        ))
        // An unknown name is answered with every tool name, in the order the tools were given to
        // the runner.
        assertEquals("There is no tool named missing.\nNext: use one of: refuses, breaks, writes, fails, answers-failed.",
            runner.callTool("missing", "{}", context()).output.text)
        // "{" does not parse, so the call is refused before the tool runs.
        assertEquals("The arguments were not valid JSON.", runner.callTool("refuses", "{", context()).output.summary)
        // A ToolException's message and next step are joined by a Next line.
        assertEquals("No.\nNext: try else.", runner.callTool("refuses", "{}", context()).output.text)
        // All three are REFUSED. An unexpected error only names the tool, while a ToolFailure or a
        // FAILED result keeps its own text.
        for ((name, expected) in listOf("breaks" to "breaks failed unexpectedly.", "fails" to "Cannot.", "answers-failed" to "Failed.")) {
            val result = runner.callTool(name, "{}", context())
            assertEquals(ToolStatus.REFUSED, result.status)
            assertEquals(expected, result.output.summary)
        }
        // writes mutates, so the same error leaves it UNKNOWN, because it may have taken effect.
        assertEquals(ToolStatus.UNKNOWN, runner.callTool("writes", "{}", context()).status)
        // Two tools with one name fail as soon as the runner is built.
        assertFailsWith<IllegalArgumentException> { ToolRunner(listOf(FakeTool("a"), FakeTool("a"))) }
        // runBlocking returns its last value, so Unit keeps the test function returning Unit
        // instead of the caught exception.
        Unit
    }

    @Test
    fun `wrapped tools run through the runner with the call's id`() = runBlocking {
        val runner = ToolRunner(listOf(AskChoicesTool()))
        // The context's call id, ignored, is replaced by the id of each call the wrapper receives.
        val wrapped = ScopedTool.wrapAll(runner, AgentContext("outer", "ignored")).single()
        val result = wrapped.invoke(ToolCall("call-9", "show_choices", json(CHOICES.substringAfter(' '))))
        assertEquals(ToolStatus.SUCCESS, result.status)
        assertEquals(listOf("summary", "card"), result.outputs.map { it.kind })
        // The card's cacheKey joins the outer agent id and the call's id, here outer:call-9.
        assertEquals("outer:call-9", (result.outputs[1].value as WidgetResponse).cacheKey)
    }

    @Test
    fun `an AgentTool invoked on its own gives outputs, or a refusal`() = runBlocking {
        // This is invoked directly, with no runner; a valid call gives a summary output that holds
        // the question.
        val ok = AskChoicesTool().invoke(ToolCall("c", "show_choices", json(CHOICES.substringAfter(' '))))
        assertEquals("Which store?", ok.outputs.first { it.kind == "summary" }.value)
        assertTrue(ok.text.endsWith("Next: stop here and wait: do not answer the question yourself or ask it again in words."))
        // With no question, the refusal's whole text is the message alone.
        val refused = AskChoicesTool().invoke(ToolCall("c", "show_choices", json("{}")))
        assertEquals(ToolStatus.REFUSED, refused.status)
        assertEquals("question is required.", refused.text)
    }
}
