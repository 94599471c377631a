/*
 * Reads optional string and integer fields from a Jackson JsonNode, returning null when the key is
 * absent, null-valued, blank or unparsable.
 */
package app.tools

import tools.jackson.databind.JsonNode

object JsonNodes {
    internal fun readString(node: JsonNode, key: String): String? {
        val value = node.get(key) ?: return null
        if (value.isNull) return null
        return value.asString().trim().ifBlank { null }
    }

    internal fun readInt(node: JsonNode, key: String): Int? {
        val value = node.get(key) ?: return null
        return when {
            value.isNumber -> value.asInt()
            // A string such as "42" parses to 42, while "4.2" or " 42" yields null.
            value.isString -> value.asString().toIntOrNull()
            else -> null
        }
    }
}
