package com.altatix.chatagent.score

import com.altatix.client.response.ToolCallResponse

/** The tool calls of one turn. */
data class TurnTrace(
    val calls: List<ToolCallResponse>,
    val rounds: Int = 0,
    /** Characters the tool calls returned. */
    val toolCharacters: Long = 0L,
)
