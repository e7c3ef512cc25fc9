package com.weltetec.calltracking.recording

import com.weltetec.calltracking.recording.RecordingUploadFailurePolicy.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingUploadFailurePolicyTest {
    private fun classify(status: Int, code: Boolean = false, storage: Boolean = false) =
        RecordingUploadFailurePolicy.classifyHttp(status, hasErrorCode = code, hasStorageDetails = storage)

    @Test fun classifiesEachStatusFamily() {
        // A 429 is rate limiting even when the body also carries an error code and storage
        // details.
        assertEquals(Kind.RATE_LIMITED, classify(429, code = true, storage = true))
        // A 409 counts as storage blocked only with an error code or storage details; a bare 409
        // is a rejection.
        assertEquals(Kind.STORAGE_BLOCKED, classify(409, code = true))
        assertEquals(Kind.STORAGE_BLOCKED, classify(409, storage = true))
        assertEquals(Kind.REJECTED, classify(409))
        assertEquals(Kind.STORAGE_BLOCKED, classify(507))
        // 404, 408, 425 and the whole 5xx range are retried.
        assertEquals(listOf(Kind.TRANSIENT), listOf(404, 408, 425, 500, 599).map { classify(it) }.distinct())
        // Other 4xx codes, and statuses past 599, are final.
        assertEquals(listOf(Kind.REJECTED), listOf(400, 401, 413, 422, 600).map { classify(it) }.distinct())
        // Follows the declaration order of Kind: the first two kinds are retryable, the last two
        // are not.
        assertEquals(listOf(true, true, false, false), Kind.values().map(RecordingUploadFailurePolicy::isRetryable))
    }

    @Test fun rateLimitPauseHonoursRetryAfterWithinTheCap() {
        // Retry-After seconds become milliseconds, capped at 600_000, so 900 s pauses only ten
        // minutes.
        assertEquals(120_000L, RecordingUploadFailurePolicy.rateLimitPauseMillis(120))
        assertEquals(600_000L, RecordingUploadFailurePolicy.rateLimitPauseMillis(900))
        // A zero or missing Retry-After falls back to the default pause.
        assertEquals(RecordingUploadFailurePolicy.DEFAULT_RATE_LIMIT_PAUSE_MS, RecordingUploadFailurePolicy.rateLimitPauseMillis(0))
        assertEquals(RecordingUploadFailurePolicy.DEFAULT_RATE_LIMIT_PAUSE_MS, RecordingUploadFailurePolicy.rateLimitPauseMillis(null))
    }

    @Test fun rejectionCooldownCoversExactlyOneDayAfterTheRejection() {
        val day = RecordingUploadFailurePolicy.REJECTED_COOLDOWN_MS
        assertFalse(RecordingUploadFailurePolicy.isInRejectionCooldown(null, 10))
        // The window is half-open: it includes the rejection instant, ends at rejection + one day,
        // and excludes any time before the rejection.
        assertTrue(RecordingUploadFailurePolicy.isInRejectionCooldown(1_000, 1_000))
        assertTrue(RecordingUploadFailurePolicy.isInRejectionCooldown(1_000, 1_000 + day - 1))
        assertFalse(RecordingUploadFailurePolicy.isInRejectionCooldown(1_000, 1_000 + day))
        assertFalse(RecordingUploadFailurePolicy.isInRejectionCooldown(1_000, 999))
    }
}
