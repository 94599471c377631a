/*
 * Names one fault in a trace. toString joins the place and the fault, as in "title: is missing.".
 */
package com.altatix.datatrace

/** Why a trace does not compile: where in it, and what is wrong there. */
data class TraceProblem(val where: String, val what: String) {
    override fun toString() = "$where: $what"
}
