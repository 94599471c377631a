package com.altatix.ai.agent

/** One structured output of a tool call, such as "summary", "locations" or "card". */
data class ToolOutput(val kind: String, val value: Any?)
