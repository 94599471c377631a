/*
 * Turns the JSON a model sends as a trace into either a Trace or a list of problems. run checks
 * the title, then each frame's text and whether every pointer and mark lands inside that frame's
 * cells. It gathers every problem instead of stopping at the first. Only when none are found does
 * it build the Trace and compare each frame with the one before it to produce warnings.
 */
package app.tools

import com.altatix.datatrace.Trace
import com.altatix.datatrace.TraceFrame
import com.altatix.datatrace.TraceInput
import com.altatix.datatrace.TraceProblem
import com.altatix.datatrace.TraceResult
import tools.jackson.databind.JsonNode

/**
 * Compiles a trace handed over as JSON in the shape [TraceShape] describes. Every problem is
 * collected before the trace is refused; a frame that draws the same as the one before is a warning.
 */
class TraceRunner {

    fun run(trace: JsonNode): TraceResult {
        val problems = mutableListOf<TraceProblem>()
        val title = JsonNodes.readString(trace, "title")
        if (title == null) problems += TraceProblem("title", "is missing.")
        // A missing or non-array frames field gives an empty list, so it is reported the same as
        // [].
        val frameNodes = trace.path("frames").takeIf { it.isArray }?.toList().orEmpty()
        if (frameNodes.isEmpty()) problems += TraceProblem("frames", "give at least one frame.")
        val frames = frameNodes.mapIndexed { index, node ->
            val where = "frames[$index]"
            val text = JsonNodes.readString(node, "text")
            if (text == null) problems += TraceProblem(where, "has no text.")
            // A frame without cells has no indexes, so any pointer or mark in it is reported.
            val cells = node.path("cells").toList()
            // A value that cannot be read as an int becomes -1, which no cell index equals.
            val pointers = node.path("pointers").properties().associate { (name, cell) -> name to cell.asInt(-1) }
            val marks = node.path("marks").toList().map { it.asInt(-1) }
            for ((name, cell) in pointers) {
                // For example, pointer p at 3 in a frame with one cell gives
                // "frames[0].pointers.p: 3 is outside its 1 cells.".
                if (cell !in cells.indices) problems += TraceProblem("$where.pointers.$name", "$cell is outside its ${cells.size} cells.")
            }
            for (cell in marks) {
                if (cell !in cells.indices) problems += TraceProblem("$where.marks", "$cell is outside its ${cells.size} cells.")
            }
            // A frame is built even when it has problems, with empty text if none was given. The
            // list is dropped if any problem was found.
            TraceFrame(text.orEmpty(), cells, pointers, marks)
        }
        if (problems.isNotEmpty()) return TraceResult.Refused(problems)

        // Pairs are indexed from 0, so pair 0 compares frames 1 and 2 in the 1-based wording. Text
        // is not compared, so frames that differ only in text still warn.
        val warnings = frames.zipWithNext().mapIndexedNotNull { index, (before, frame) ->
            val same = frame.cells == before.cells && frame.pointers == before.pointers && frame.marks == before.marks
            if (same) "frame ${index + 2} draws the same as frame ${index + 1}" else null
        }
        // title is non-null here, because a null title is a problem and problems return early.
        // code is kept only when it is a string, and given only when it is an object.
        return TraceResult.Compiled(
            Trace(
                title = title!!,
                code = trace.path("code").takeIf { it.isString }?.asString(),
                frames = frames,
                inputs = trace.path("inputs").toList().map { TraceInput(it.asString()) },
                given = trace.get("given")?.takeIf { it.isObject },
            ),
            warnings,
        )
    }
}
