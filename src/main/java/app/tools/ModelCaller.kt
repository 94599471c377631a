/*
 * Wraps model calls so that any failure surfaces as an IllegalStateException that names the
 * caller's purpose and keeps the original as its cause.
 */
package app.tools

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a call to the model; an error other than a cancellation comes out naming the purpose.
 */
object ModelCaller {

    suspend fun <T> call(purpose: String, block: suspend () -> T): T =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown unchanged so the coroutine still stops. Throwables that are
            // not Exceptions are not caught at all.
            throw cancelled
        } catch (error: Exception) {
            throw IllegalStateException("$purpose failed: ${error.message}", error)
        }
}
