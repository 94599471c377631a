/*
 * Defines the compiled trace that TraceRunner returns: a title, optional code, frames, and the
 * inputs with their given values. A frame holds cells as JSON nodes, pointers by name and marks as
 * cell indexes.
 */
package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/**
 * A compiled trace: an algorithm or a data structure stepped through frame by frame. [inputs] are
 * the names the user may change, and [given] their values.
 */
data class Trace(
    val title: String,
    val code: String?,
    val frames: List<TraceFrame>,
    val inputs: List<TraceInput> = emptyList(),
    val given: JsonNode? = null,
)

/** One frame: what it says, and the data drawn as cells with named pointers to cells and marked cells. */
data class TraceFrame(val text: String, val cells: List<JsonNode>, val pointers: Map<String, Int>, val marks: List<Int>)

data class TraceInput(val name: String)
