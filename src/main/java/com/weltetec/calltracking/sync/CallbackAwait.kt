package com.weltetec.calltracking.sync

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Turns a callback-style API into a bounded synchronous read.
 *
 * Once the wait expires, any late callback's result is dropped; only the first
 * result delivered in time is kept.
 */
object CallbackAwait {

    /**
     * Blocks at most [timeoutMillis] waiting for [start] to deliver its result, or
     * `null` on timeout or interruption. [start] receives the completion callback.
     */
    fun <T : Any> await(timeoutMillis: Long, start: (complete: (T) -> Unit) -> Unit): T? {
        val latch = CountDownLatch(1)
        val result = AtomicReference<T?>(null)
        val completed = AtomicBoolean(false)

        start { value ->
            // Ignored after a timeout; otherwise the first value wins.
            if (!completed.get()) {
                // compareAndSet keeps only the first value even when two callbacks race past the
                // completed check.
                result.compareAndSet(null, value)
                latch.countDown()
            }
        }

        val delivered = try {
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored so callers further up still see the interruption; the
            // wait is treated as a timeout.
            Thread.currentThread().interrupt()
            false
        }
        if (!delivered) {
            // Mark as expired so a result arriving after the deadline is dropped.
            completed.set(true)
            return null
        }
        // Non-null here, since the latch is counted down only after a value has been stored.
        return result.get()
    }
}
