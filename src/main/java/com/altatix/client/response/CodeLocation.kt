package com.altatix.client.response

/** A place in the code: a file path and a line. */
data class CodeLocation(val path: String, val line: Int)
