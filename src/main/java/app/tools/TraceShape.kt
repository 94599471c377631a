/*
 * Gives the model an example and the rules for a trace. They match what TraceRunner checks: a
 * title, at least one frame with text, pointers and marks inside the cells, and repeated frames
 * flagged.
 */
package app.tools

/** The shape of a trace, as the model is told it. */
object TraceShape {

    /**
     * The example is JSON inside a raw string, and trimIndent strips the shared indentation, so
     * keep the lines aligned.
     */
    fun describe(): String =
        """
        {"title": "Binary search for 7", "code": "optional source it steps through",
         "frames": [{"text": "what happens in this step", "cells": [1, 3, 7, 9],
                     "pointers": {"lo": 0, "hi": 3}, "marks": [2]}],
         "inputs": ["target"], "given": {"target": 7}}
        - title and at least one frame are required; every frame needs text.
        - cells are the data drawn in that frame; pointers name cell indexes, marks highlight cell indexes, both inside the cells.
        - Each frame makes one move: a frame that draws the same as the one before teaches nothing.
        - inputs (names the user may change) and given (their values) are optional.
        """.trimIndent()
}
