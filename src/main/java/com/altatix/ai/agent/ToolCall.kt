package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One call of a tool: its id, the tool's name and the parsed arguments. */
data class ToolCall(val id: String, val toolName: String, val arguments: JsonNode)
