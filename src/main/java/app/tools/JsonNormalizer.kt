package app.tools

import com.altatix.client.Json
import java.util.TreeMap

/**
 * Builds a key from a name and JSON arguments. The arguments are re-serialized with top-level
 * object keys sorted, so {"a":1,"b":2} and {"b":2,"a":1} give the same key. Arguments that
 * don't parse are used as given.
 */
object JsonNormalizer {

    /** @param json the raw JSON arguments; null or blank counts as {}. */
    fun normalizedKey(key: String, json: String?): String {
        // Only the top level goes into a TreeMap. A non-object such as [1] fails to read as a map
        // and falls back to the raw text.
        val node = runCatching {
            Json.mapper.writeValueAsString(Json.mapper.readValue(json?.takeIf(String::isNotBlank) ?: "{}", TreeMap::class.java))
        }.getOrDefault(json ?: "{}")
        return "$key:$node"
    }
}
