package com.altatix.ai.agent

/** A tool call as the model made it, with the reply's text that came before it, if any. */
data class ToolRead(val name: String, val arguments: String, val preamble: String?)
