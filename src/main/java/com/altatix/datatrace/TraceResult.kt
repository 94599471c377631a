/*
 * This is what TraceRunner.run returns: Refused with every problem, or Compiled with the trace and
 * its warnings.
 */
package com.altatix.datatrace

sealed interface TraceResult {
    /** Every problem found, so that the whole trace can be fixed at once. */
    data class Refused(val problems: List<TraceProblem>) : TraceResult

    data class Compiled(val trace: Trace, val warnings: List<String>) : TraceResult
}
