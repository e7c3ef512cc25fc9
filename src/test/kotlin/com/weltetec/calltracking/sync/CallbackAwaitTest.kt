package com.weltetec.calltracking.sync

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallbackAwaitTest {
    @Test fun keepsTheFirstValueDeliveredInTime() {
        // Only the first completion counts; the second one is ignored.
        val result = CallbackAwait.await<String>(1_000) { complete ->
            thread { complete("first"); complete("second") }
        }
        assertEquals("first", result)
    }

    @Test fun returnsNullAfterTheTimeoutAndDropsTheLateValue() {
        val late = AtomicReference<(String) -> Unit>()
        val started = System.nanoTime()
        val result = CallbackAwait.await<String>(100) { complete -> late.set(complete) }
        assertNull(result)
        // The call returns only after the full timeout has passed.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) >= 100)
        // A value arriving after the deadline must not throw or resurrect the wait.
        late.get()("too late")
    }

    @Test fun anInterruptedWaitReportsNullAndKeepsTheInterruptFlag() {
        val seen = AtomicReference<Pair<String?, Boolean>>()
        val done = CountDownLatch(1)
        val waiter = thread {
            // The callback is never invoked, so only the interrupt can end this wait.
            val value = CallbackAwait.await<String>(10_000) { }
            seen.set(value to Thread.currentThread().isInterrupted)
            done.countDown()
        }
        // Gives the waiter time to enter the wait before it is interrupted.
        Thread.sleep(50)
        waiter.interrupt()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The interrupt yields null and is re-asserted, not swallowed.
        assertEquals(null to true, seen.get())
    }
}
