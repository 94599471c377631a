// The library's one short example: one agent turn on the stand-in model from stubs/. Each argument
// is a line of the user's message; a line `tool_name {json arguments}` makes the model call that tool.
package app.tools.example

import app.tools.AgentLoop
import app.tools.AskChoicesTool
import app.tools.LoadSkillsTool
import app.tools.SearchToolsTool
import app.tools.ShowTraceTool
import app.tools.ToolMatcher
import app.tools.ToolRunner
import app.tools.ToolSource
import com.altatix.ai.session.SessionSkill
import com.altatix.chatagent.SkillMenu
import com.altatix.chatagent.maker.MakerWording
import kotlinx.coroutines.runBlocking
import stubs.StandInModel

/**
 * runBlocking lets main wait for the whole turn and then print its answer.
 */
fun main(args: Array<String>) = runBlocking {
    // Each skill pairs a description and a prompt with the tool names it brings; SkillMenu lists
    // them for the model below.
    val skills = listOf(
        SessionSkill("traces", "Step through an algorithm.", "Explain algorithms with show_trace.", listOf("show_trace")),
        SessionSkill("choices", "Ask the user to pick.", "Ask with show_choices, never in prose.", listOf("show_choices")),
    )
    // These are the tools the model can see. LoadSkillsTool gets the same skills so that
    // request_skills can load them by id.
    val shown = listOf(AskChoicesTool(), ShowTraceTool(), LoadSkillsTool(skills))
    // This is the source that SearchToolsTool searches. Its registry and matcher hold only the
    // shown tools, so search_tools is not among them, and the matcher excludes no names.
    val source = object : ToolSource {
        override val id = "example"
        override val toolRegistry = ToolRunner(shown)
        override val skills = skills
        override val overrides = ToolMatcher(shown, excludedNames = emptySet())
    }
    // The loop's runner also holds search_tools, which reaches the source through a lambda.
    val runner = ToolRunner(shown + SearchToolsTool { source })
    // These are the texts the loop adds when the output budget is spent, on the last tool round,
    // and for the final answer. purpose starts its error messages.
    val wording = MakerWording(
        purpose = "example",
        spent = "The budget for tool output is spent: answer with what you have.",
        lastRound = "This is your last step with tools.",
        answerNow = "Answer now, without tools.",
    )
    // Every tool of the runner is in toolNames. Each call is printed when it is read and each
    // result when it arrives.
    val loop = AgentLoop(
        StandInModel(), runner, runner.tools.map { it.name }.toSet(), wording, charBudget = 20_000,
        onToolRead = { println("> ${it.name} ${it.arguments}") },
        onToolResult = { println("< ${it.status}: ${it.output.text}\n") },
    )
    val base = SkillMenu.TOOLS.prompt("You help with code.", skills, emptySet())
    // Each argument becomes one line of a single message, and the model gets three rounds.
    println("Answer: " + loop.ask(base, args.joinToString("\n"), rounds = 3))
}
