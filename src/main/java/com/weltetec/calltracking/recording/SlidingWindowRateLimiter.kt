package com.weltetec.calltracking.recording

/**
 * Allows at most [maxEvents] events in any window of [windowMillis]. Not thread-safe on its own;
 * the caller serializes access (RecordingUploadGate holds its lock around every use).
 */
class SlidingWindowRateLimiter(
    private val maxEvents: Int,
    private val windowMillis: Long,
) {
    /** Times of the events still inside the window, oldest first. */
    private val events = ArrayDeque<Long>()

    /**
     * 0 when another event fits in the window now, else how long until the oldest event leaves
     * it. Example: 15 per minute with the oldest at 1_000 gives 61_000 - now.
     */
    fun waitMillis(nowMillis: Long): Long {
        evictExpired(nowMillis)
        if (events.size < maxEvents) return 0L
        return (events.first() + windowMillis - nowMillis).coerceAtLeast(0L)
    }

    /** Counts one event at [nowMillis]. */
    fun record(nowMillis: Long) {
        evictExpired(nowMillis)
        events.addLast(nowMillis)
    }

    /** An event leaves the window exactly [windowMillis] after it happened. */
    private fun evictExpired(nowMillis: Long) {
        while (events.isNotEmpty() && events.first() + windowMillis <= nowMillis) {
            events.removeFirst()
        }
    }
}
