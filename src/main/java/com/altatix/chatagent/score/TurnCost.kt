package com.altatix.chatagent.score

/**
 * What a turn cost: its rounds, its discovery calls, and the characters its tool calls returned.
 */
data class TurnCost(val rounds: Int, val discoveryCalls: Int, val toolCharacters: Long)
