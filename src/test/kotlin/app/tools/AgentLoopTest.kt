/*
 * Tests AgentLoop through whole turns. StandInModel makes the calls written as lines of the user's
 * message. Scripted returns fixed replies and keeps every request, so a test can read exactly what
 * the loop sent. The cases cover a plain turn, a spent budget, unreadable calls, timeouts, a
 * cut-off reply, the last round and a failing model.
 */
package app.tools

import com.altatix.ai.agent.ToolStatus
import com.altatix.chatagent.maker.MakerWording
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import stubs.StandInModel

class AgentLoopTest {
    /**
     * Each phrase is checked word for word below, and the purpose "test" starts the loop's error
     * messages.
     */
    private val wording = MakerWording("test", spent = "Budget spent.", lastRound = "Last round.", answerNow = "Answer now.", tooLong = "Shorter.")

    /** Answers with the given replies in turn and keeps each request. */
    private class Scripted(vararg val replies: ChatResponse, override val readsFolder: Boolean = false) : ChatService {
        // A request is added before its reply is chosen, so the list's size is the number of the
        // call being answered.
        val requests = mutableListOf<ChatRequest>()

        override suspend fun chat(purpose: String, request: ChatRequest, isCancelled: () -> Boolean, onLoopText: (String) -> Unit): ChatResponse {
            requests += request
            // The nth request gets the nth reply. One request too many throws, which the last test
            // uses to make the model fail.
            return replies[requests.size - 1]
        }
    }

    /**
     * Builds a reply with a finish reason, optional text, and one call with {} arguments per name,
     * each with the id id-<name>.
     */
    private fun reply(reason: FinishReason, text: String? = null, vararg calls: String) = ChatResponse.builder()
        .aiMessage(AiMessage.from(text, calls.map { ToolExecutionRequest.builder().id("id-$it").name(it).arguments("{}").build() }))
        .finishReason(reason)
        .build()

    @Test
    fun `a turn runs the model's calls and returns its answer`() = runBlocking {
        val reads = mutableListOf<String>()
        val results = mutableListOf<ToolOutcome>()
        // A single show_choices line gives one call, and both callbacks record it.
        val loop = AgentLoop(StandInModel(), ToolRunner(listOf(AskChoicesTool())), setOf("show_choices"), wording, 1000,
            onToolRead = { reads += it.name }, onToolResult = { results += it })
        val answer = loop.ask("You help.", CHOICES, rounds = 3)
        assertEquals(listOf("show_choices"), reads)
        assertEquals(ToolStatus.SUCCESS, results.single().status)
        // With two options the card text says 2 choices, and the answer is expected to give it
        // after the tool's name.
        assertEquals("show_choices: The user now sees the question \"Which store?\" with 2 choices.", answer)
    }

    @Test
    fun `spent budget, unreadable calls and timeouts are answered in place`() = runBlocking {
        // Its delay far outlasts its 50 ms timeout, so the call can only end by being stopped.
        val slow = FakeTool("slow", timeoutMillis = 50) { delay(10_000); ToolResponse("late", "late") }
        val reads = mutableListOf<String>()
        val loop = AgentLoop(StandInModel(), ToolRunner(listOf(AskChoicesTool(), slow)), setOf("slow"), wording, charBudget = 1,
            onToolRead = { reads += it.name })
        // There are four lines: two show_choices calls, one whose arguments are an array and so
        // unreadable, and a slow call.
        val answer = loop.ask("You help.", listOf(CHOICES, CHOICES, "show_choices [1]", "slow {}").joinToString("\n"), rounds = 3)
        // The first call outside toolNames runs and spends the budget; the second is refused.
        assertEquals(listOf("show_choices", "slow"), reads)
        // lines[0] answers the first call and is not checked; the rest follow the order of the
        // calls.
        val lines = answer.lines()
        assertEquals("show_choices: Budget spent.", lines[1])
        assertEquals("unreadable_tool_call: " + ToolErrors.unreadable().text, lines[2])
        // slow does not mutate, so the timeout text carries no warning that it may have taken
        // effect.
        assertEquals("slow: slow was stopped after 50 ms.", lines[3])
    }

    @Test
    fun `a cut-off reply runs none of its calls and asks for a shorter one`() = runBlocking {
        // The first reply stops for LENGTH with a call pending, and the second ends the turn.
        val model = Scripted(reply(FinishReason.LENGTH, null, "show_choices"), reply(FinishReason.STOP, "short"))
        var ran = false
        // onToolRead sets ran, so ran staying false shows that the pending call was never run.
        val loop = AgentLoop(model, ToolRunner(listOf(AskChoicesTool())), emptySet(), wording, 1000, onToolRead = { ran = true })
        assertEquals("short", loop.ask("You help.", "hi", rounds = 3))
        assertTrue(!ran)
        val second = model.requests[1].messages()
        // The pending call still gets a result, starting with "Not run", before the user message
        // that asks for a shorter reply.
        assertTrue((second[second.size - 2] as ToolExecutionResultMessage).text().startsWith("Not run"))
        assertEquals("Shorter.", (second.last() as UserMessage).singleText())
    }

    @Test
    fun `the last round is told so and the wrap-up allows no tools`() = runBlocking {
        // readsFolder is true. The first reply makes one call, and the second is the answer.
        val model = Scripted(reply(FinishReason.TOOL_EXECUTION, null, "show_choices"), reply(FinishReason.STOP, "done"), readsFolder = true)
        // grep is in the runner only so the test can show it is withheld from a model that reads
        // the folder.
        val loop = AgentLoop(model, ToolRunner(listOf(AskChoicesTool(), FakeTool("grep"))), emptySet(), wording, 1000)
        // With one round, that round is also the last, and one more request asks for the answer.
        assertEquals("done", loop.ask("You help.", "hi", rounds = 1))
        // A model that reads the folder itself is told so, and gets no folder-reading tools.
        assertEquals(listOf("show_choices"), model.requests[0].toolSpecifications().map { it.name() })
        // The folder section follows the base prompt after a blank line.
        assertTrue((model.requests[0].messages()[0] as SystemMessage).text().startsWith("You help.\n\n# Reading the folder\n"))
        assertEquals("Last round.", (model.requests[0].messages().last() as UserMessage).singleText())
        // The wrap-up request allows no tool calls.
        assertEquals(ToolChoice.NONE, model.requests[1].toolChoice())
        assertEquals("Answer now.", (model.requests[1].messages().last() as UserMessage).singleText())
        // Scripted has no replies, so its first call throws, and the loop is expected to report
        // that as an IllegalStateException.
        val error = assertFailsWith<IllegalStateException> { AgentLoop(Scripted(), ToolRunner(emptyList()), emptySet(), wording, 1).ask("", "hi", 1) }
        // The message starts with the wording's purpose.
        assertTrue(error.message!!.startsWith("test failed: "))
    }
}
