package app.tools

import java.util.concurrent.atomic.AtomicReference

/**
 * A thread-safe set of names, updated by compare-and-set.
 */
class AtomicNameSet(initial: Set<String> = emptySet()) {
    private val state = AtomicReference(initial.toSet())

    fun snapshot(): Set<String> = state.get()

    /** Adds the names not yet present and returns them; returns an empty set when none were new. */
    fun addAbsent(collection: Collection<String>): Set<String> {
        while (true) {
            val current = state.get()
            val added = collection.filterNot { it in current }.toSet()
            // A failed compare-and-set means another thread changed the set since the read, so the
            // loop recomputes; when nothing is new, it returns without a swap.
            if (added.isEmpty() || state.compareAndSet(current, current + added)) return added
        }
    }
}
