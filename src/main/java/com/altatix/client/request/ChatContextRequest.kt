package com.altatix.client.request

/** What a chat request says of its context: the ids of the skills it asks for. */
data class ChatContextRequest(val skills: List<String> = emptyList())
