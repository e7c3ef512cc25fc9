package com.weltetec.calltracking.recording

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Directly, since through RecordingUploadGate (15 a minute, waits up to 30 s) the window's branches
 * take real minutes and would leave the process-wide limiter full for other tests.
 */
class SlidingWindowRateLimiterTest {
    @Test fun anEventOverTheLimitWaitsUntilTheOldestLeavesTheWindow() {
        val limiter = SlidingWindowRateLimiter(maxEvents = 3, windowMillis = 1_000)
        limiter.record(0)
        limiter.record(100)
        // Two events are still under the limit of three.
        assertEquals(0L, limiter.waitMillis(150))
        limiter.record(200)
        // The event at 0 leaves exactly at 1_000.
        assertEquals(listOf(700L, 1L, 0L), listOf(300L, 999L, 1_000L).map(limiter::waitMillis))
        limiter.record(1_000)
        // Events at 100, 200 and 1_000 fill the window, so the wait lasts until 100 leaves at
        // 1_100.
        assertEquals(100L, limiter.waitMillis(1_000))
    }
}
