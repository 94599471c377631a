package com.altatix.client.response

/** A tool call as the client shows it: the tool's name and its arguments as JSON. */
data class ToolCallResponse(val name: String, val arguments: String)
