/*
 * Tells whether a tool acts: acts is false for READ and true for ACT.
 */
package com.altatix.ai.agent

/** Whether a tool only reads or acts on something. */
enum class ToolEffect(val acts: Boolean) {
    READ(false),
    ACT(true),
}
