package com.weltetec.calltracking.recording

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Keeps a phone within the upload rate limit and backs off when the CRM is under pressure:
 *
 *  - spaces outbound uploads to [UPLOADS_PER_MINUTE] (see [SlidingWindowRateLimiter]) and
 *    serializes them, so bursts are smoothed out;
 *  - observes 429s (pause for `Retry-After` or a default), and
 *  - observes storage-backend failures (pause for an hour, with a stored message),
 *
 * all persisted so a process death can't erase an active pause.
 */
internal object RecordingUploadGate {

    enum class Admission { GRANTED, RATE_LIMITED, STORAGE_BLOCKED, BUSY }

    /** Upload attempts allowed per sliding one-minute window. */
    private const val UPLOADS_PER_MINUTE = 15

    /** Longest we'll wait for a rate-limit window; beyond this we skip and let the queue retry later. */
    private const val MAX_ADMISSION_WAIT_MS = 30_000L

    private const val PREFS_NAME = "weltetec_recording_upload_gate"
    private const val KEY_RATE_LIMITED_UNTIL = "rate_limited_until"
    private const val KEY_STORAGE_BLOCKED_UNTIL = "storage_blocked_until"
    private const val KEY_STORAGE_BLOCK_MESSAGE = "storage_block_message"

    private val lock = ReentrantLock()
    private val limiter = SlidingWindowRateLimiter(
        UPLOADS_PER_MINUTE,
        TimeUnit.MINUTES.toMillis(1),
    )

    /**
     * Run [block] as one upload attempt under the gate. Checks pauses, waits for a rate-limit slot
     * (bounded), and serializes the whole upload so concurrent workers can't exceed the limit
     * together. Returns the admission result and, when granted, [block]'s value.
     */
    fun <T> withUploadSlot(
        context: Context,
        block: () -> T,
    ): Pair<Admission, T?> {
        // Checked before taking the lock, so a caller that is already paused never waits up to 30
        // s for it.
        pausedReason(context, System.currentTimeMillis())?.let { return it to null }

        val acquired = try {
            lock.tryLock(MAX_ADMISSION_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so the caller can still see the interruption after
            // getting BUSY.
            Thread.currentThread().interrupt()
            false
        }
        if (!acquired) return Admission.BUSY to null

        return try {
            val waitMs = limiter.waitMillis(System.currentTimeMillis())
            // A wait longer than the cap is reported as RATE_LIMITED without sleeping or recording
            // anything; the queue retries later.
            if (waitMs > MAX_ADMISSION_WAIT_MS) return Admission.RATE_LIMITED to null
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return Admission.BUSY to null
                }
            }
            // Re-check pauses after waiting; a 429/storage failure could have landed meanwhile.
            pausedReason(context, System.currentTimeMillis())?.let { return it to null }
            // The slot is recorded only after both pause checks pass, so attempts that are skipped
            // or paused don't use up the per-minute budget.
            limiter.record(System.currentTimeMillis())
            // block() runs while the lock is held, so uploads run one at a time across all
            // callers, not just their admission checks.
            Admission.GRANTED to block()
        } finally {
            // Runs on every early return inside the try, so the lock is never left held.
            lock.unlock()
        }
    }

    /** Record a 429: pause uploads for the server's `Retry-After` or a conservative default. */
    fun onRateLimited(context: Context, retryAfterSeconds: Long?) {
        val until = System.currentTimeMillis() +
            RecordingUploadFailurePolicy.rateLimitPauseMillis(retryAfterSeconds)
        // apply() writes to disk asynchronously; in-process reads see the new value at once.
        preferences(context).edit().putLong(KEY_RATE_LIMITED_UNTIL, until).apply()
    }

    /** Record a CRM storage-backend failure: pause uploads for an hour with a clear message. */
    fun onStorageBlocked(context: Context, message: String) {
        val until = System.currentTimeMillis() + RecordingUploadFailurePolicy.STORAGE_PAUSE_MS
        preferences(context).edit()
            .putLong(KEY_STORAGE_BLOCKED_UNTIL, until)
            .putString(KEY_STORAGE_BLOCK_MESSAGE, message.take(300))
            .apply()
    }

    /** Clear the storage-block pause and message. */
    fun clearStorageBlock(context: Context) {
        preferences(context).edit()
            .remove(KEY_STORAGE_BLOCKED_UNTIL)
            .remove(KEY_STORAGE_BLOCK_MESSAGE)
            .apply()
    }

    /** The active storage-block message, or null when uploads aren't pinned by the CRM's storage. */
    fun storageBlockMessage(context: Context): String? {
        val prefs = preferences(context)
        val until = prefs.getLong(KEY_STORAGE_BLOCKED_UNTIL, 0L)
        // An expired block returns null even though its keys stay stored until clearStorageBlock
        // removes them.
        if (until <= System.currentTimeMillis()) return null
        return prefs.getString(KEY_STORAGE_BLOCK_MESSAGE, null)
            ?: "Recording storage is not available."
    }

    /** Epoch-millis the current rate-limit pause ends, or null if uploads aren't rate-limited. */
    fun rateLimitedUntil(context: Context): Long? {
        val until = preferences(context).getLong(KEY_RATE_LIMITED_UNTIL, 0L)
        return if (until > System.currentTimeMillis()) until else null
    }

    /** The pause (storage block or rate limit) currently blocking uploads, or null. */
    fun currentPause(context: Context): Admission? =
        pausedReason(context, System.currentTimeMillis())

    private fun pausedReason(context: Context, nowMillis: Long): Admission? {
        val prefs = preferences(context)
        // A storage block takes precedence over a rate limit when both are active.
        if (prefs.getLong(KEY_STORAGE_BLOCKED_UNTIL, 0L) > nowMillis) return Admission.STORAGE_BLOCKED
        if (prefs.getLong(KEY_RATE_LIMITED_UNTIL, 0L) > nowMillis) return Admission.RATE_LIMITED
        return null
    }

    /**
     * Uses the application context so a short-lived context passed in is not retained.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
