package com.altatix.chatagent.score

/**
 * The scored outcome of one fixture's turn, and what it cost.
 */
data class TurnScore(
    val fixture: String,
    val result: String?,
    val sequence: List<String>,
    val repeated: List<RepeatedWork>,
    val failed: Map<String, Int>,
    val cost: TurnCost,
) {
    /** True when there is no result and the sequence is empty. */
    val passed: Boolean get() = result == null && sequence.isEmpty()
}
