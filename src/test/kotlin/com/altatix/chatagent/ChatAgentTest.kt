/*
 * Checks three parts of the chat agent against fixed expected strings and values: the system
 * prompt that SkillMenu.TOOLS builds from skills, the key JsonNormalizer.normalizedKey makes from
 * a tool name and its argument text, and when a TurnScore counts as passed.
 */
package com.altatix.chatagent

import app.tools.JsonNormalizer
import com.altatix.ai.session.SessionSkill
import com.altatix.chatagent.score.TurnCost
import com.altatix.chatagent.score.TurnScore
import kotlin.test.Test
import kotlin.test.assertEquals

class ChatAgentTest {

    @Test
    fun `the skills prompt gives active prompts in skill order, then the dormant ones`() {
        val skills = listOf("a", "b", "c").map { SessionSkill(it, "About $it.", "Prompt $it.", emptyList()) }
        // The active set is given as c, a, x, but the prompts come out in skill-list order, a then
        // c. The unknown x is dropped, and only the inactive b is listed under the load heading,
        // with its description.
        assertEquals(
            "Be brief.\n\nPrompt a.\n\nPrompt c.\n\n# More tools you can load\n" +
                "Call `request_skills` with an id; its tools are available from your next step.\n- `b`: About b.",
            SkillMenu.TOOLS.prompt("Be brief.", skills, setOf("c", "a", "x")),
        )
        // When every given skill is active, the whole load section and its heading are left out.
        assertEquals("I.\n\nPrompt a.", SkillMenu.TOOLS.prompt("I.", skills.take(1), setOf("a")))
    }

    @Test
    fun `a call's key sorts top-level keys and keeps other text as given`() {
        // Only the top-level keys are reordered (b, a becomes a, b), while the nested z, y keep
        // their order; the spaces are removed.
        assertEquals("""grep:{"a":{"z":1,"y":2},"b":1}""", JsonNormalizer.normalizedKey("grep", """{"b": 1, "a": {"z": 1, "y": 2}}"""))
        // Blank text and null (next line) both give an empty object.
        assertEquals("grep:{}", JsonNormalizer.normalizedKey("grep", " "))
        assertEquals("grep:{}", JsonNormalizer.normalizedKey("grep", null))
        // A JSON array has no keys to sort, so it is kept as given.
        assertEquals("grep:[1]", JsonNormalizer.normalizedKey("grep", "[1]"))
    }

    @Test
    fun `a turn passes only with no result and an empty sequence`() {
        val score = TurnScore("f", null, emptyList(), emptyList(), emptyMap(), TurnCost(1, 0, 0L))
        // A non-null result or a non-empty sequence each turn passed to false on its own.
        assertEquals(listOf(true, false, false), listOf(score, score.copy(result = "wrong"), score.copy(sequence = listOf("grep"))).map { it.passed })
    }
}
