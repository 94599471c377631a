package com.altatix.chatagent.score

/** A tool call repeated with the same arguments, and how many times it was made. */
data class RepeatedWork(val tool: String, val arguments: String, val times: Int)
