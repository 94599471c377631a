/*
 * Builds one prompt string: the instructions, then each active skill's prompt text, then a menu
 * that lists the inactive skills by id and description.
 */
package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill

data class SkillMenu(val heading: String, val intro: String) {

    fun prompt(
        instructions: String,
        skills: List<SessionSkill>,
        active: Set<String>,
    ): String = buildString {
        append(instructions)
        // Skills keep the order of the list, not of the set; ids in active with no matching skill
        // add nothing.
        skills.filter { it.id in active }
            .forEach { append("\n\n").append(it.prompt) }

        val dormant = skills.filter { it.id !in active }
        // With no inactive skills, the heading and intro are left out entirely.
        if (dormant.isNotEmpty()) {
            append("\n\n").append(heading).append('\n').append(intro).append('\n')
            append(dormant.joinToString("\n") { "- `${it.id}`: ${it.description}" })
        }
    }

    companion object {
        val TOOLS = SkillMenu(
            heading = "# More tools you can load",
            intro = "Call `request_skills` with an id; its tools are available from your next step.",
        )
    }
}
