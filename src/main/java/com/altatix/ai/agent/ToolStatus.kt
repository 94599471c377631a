package com.altatix.ai.agent

/** UNKNOWN: the call failed part-way and may have taken effect. */
enum class ToolStatus { SUCCESS, REFUSED, FAILED, UNKNOWN }
