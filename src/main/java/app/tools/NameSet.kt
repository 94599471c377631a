package app.tools

import kotlin.jvm.Synchronized

/**
 * A synchronized set of names, seeded with the candidates that are also allowed.
 */
class NameSet(candidates: Set<String>, allowed: Set<String>) {
    /**
     * Only allowed candidates seed the set; names added later are not checked against allowed.
     */
    private val names = LinkedHashSet(candidates.filter { it in allowed })

    @Synchronized
    fun snapshot(): Set<String> = names.toSet()

    @Synchronized
    fun addAll(collection: Collection<String>) {
        names.addAll(collection)
    }
}
