package com.altatix.chatagent

import app.tools.Tool

/**
 * One scored tool match.
 */
data class ToolHit(val tool: Tool, val score: Float, val named: Boolean = false)
