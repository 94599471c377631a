package com.altatix.client.response

/** A card shown in the chat: [kind] says how [data] is drawn. */
data class WidgetResponse(val cacheKey: String, val kind: String, val title: String, val data: Map<String, Any?>)
