package com.weltetec.calltracking.recording

/**
 * Pure, dependency-free classification of a failed recording upload into an action, kept testable
 * without Android or networking. The caller extracts the raw signals (HTTP status, whether an
 * error code / storage details were present, retry-after seconds) and acts on the returned [Kind];
 * this decides *what kind* of failure it is.
 *
 * - [Kind.TRANSIENT]: retry later (404, 408, 425 or a 5xx response).
 * - [Kind.RATE_LIMITED]: pause uploads (HTTP 429) for [rateLimitPauseMillis].
 * - [Kind.STORAGE_BLOCKED]: the CRM couldn't store the file (HTTP 507, or a 409 carrying an error
 *   code or storage details). Pause uploads for [STORAGE_PAUSE_MS].
 * - [Kind.REJECTED]: any other status. Do not retry now; apply a long [REJECTED_COOLDOWN_MS].
 */
object RecordingUploadFailurePolicy {

    /**
     * isRetryable treats TRANSIENT and RATE_LIMITED as retryable; STORAGE_BLOCKED and REJECTED are
     * not.
     */
    enum class Kind {
        TRANSIENT,
        RATE_LIMITED,
        STORAGE_BLOCKED,
        REJECTED,
    }

    /** Suggested pause after a 429 with no usable Retry-After. */
    const val DEFAULT_RATE_LIMIT_PAUSE_MS = 60_000L

    /** Cap a server-supplied Retry-After so a bogus huge value can't pin the queue forever. */
    private const val MAX_RATE_LIMIT_PAUSE_MS = 10 * 60 * 1000L

    /** How long to back off all uploads after the CRM reports its storage backend is failing. */
    const val STORAGE_PAUSE_MS = 60 * 60 * 1000L

    /** How long to leave a permanently-rejected file untouched. */
    const val REJECTED_COOLDOWN_MS = 24 * 60 * 60 * 1000L

    /**
     * Classify an HTTP failure.
     *
     * @param statusCode HTTP status.
     * @param hasErrorCode whether the error response carried an error code.
     * @param hasStorageDetails whether the error response carried storage details.
     */
    fun classifyHttp(
        statusCode: Int,
        hasErrorCode: Boolean,
        hasStorageDetails: Boolean,
    ): Kind {
        // 429 is checked first, so a rate limit is never reclassified by the 409, 507 or 5xx rules
        // below.
        if (statusCode == 429) return Kind.RATE_LIMITED
        // A 409 with neither an error code nor storage details is not a storage failure and falls
        // through to REJECTED.
        if (statusCode == 409 && (hasErrorCode || hasStorageDetails)) return Kind.STORAGE_BLOCKED
        if (statusCode == 507) return Kind.STORAGE_BLOCKED

        // 404 counts as transient and is retried, not rejected.
        val isTransient = statusCode == 404 ||
            statusCode == 408 ||
            statusCode == 425 ||
            statusCode in 500..599
        if (isTransient) return Kind.TRANSIENT

        return Kind.REJECTED
    }

    /** True only for failures the queue should re-try on its own. */
    fun isRetryable(kind: Kind): Boolean = kind == Kind.TRANSIENT || kind == Kind.RATE_LIMITED

    /**
     * Pause length for a 429: honor `Retry-After` (seconds) when the server supplies one, bounded
     * to [MAX_RATE_LIMIT_PAUSE_MS]; otherwise back off [DEFAULT_RATE_LIMIT_PAUSE_MS].
     */
    fun rateLimitPauseMillis(retryAfterSeconds: Long?): Long {
        // A null, zero or negative Retry-After gets the 60 s default rather than no pause.
        if (retryAfterSeconds != null && retryAfterSeconds > 0) {
            // Example: 120 s gives 120000 ms; 900 s would give 900000 ms but is capped to 600000
            // ms (10 minutes).
            return (retryAfterSeconds * 1000L).coerceAtMost(MAX_RATE_LIMIT_PAUSE_MS)
        }
        return DEFAULT_RATE_LIMIT_PAUSE_MS
    }

    /** Whether a permanently-rejected slot is still inside its cooldown and should be skipped. */
    fun isInRejectionCooldown(rejectedAtMillis: Long?, nowMillis: Long): Boolean =
        rejectedAtMillis != null && (nowMillis - rejectedAtMillis) in 0..<REJECTED_COOLDOWN_MS
}
