/*
 * Retries only failures marked retryable while runAttemptCount is 0, 1 or 2; statuses 408, 425,
 * 429 and 5xx count as transient.
 */
package com.weltetec.calltracking.network

object NetworkRetryPolicy {
    private const val MAX_RETRY_ATTEMPTS: Int = 3

    fun shouldRetry(runAttemptCount: Int, retryable: Boolean): Boolean {
        return retryable && runAttemptCount < MAX_RETRY_ATTEMPTS
    }

    fun isTransientHttpStatus(statusCode: Int): Boolean {
        return statusCode == 408 || statusCode == 425 || statusCode == 429 || statusCode in 500..599
    }
}
