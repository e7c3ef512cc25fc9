package com.weltetec.calltracking.network

import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkRetryPolicyTest {
    @Test fun retriesOnlyRetryableFailuresBelowTheAttemptLimit() {
        // Attempts 0 to 2 may retry and attempt 3 stops, so a retryable failure gets at most three
        // retries.
        assertEquals(listOf(true, true, true, false), (0..3).map { NetworkRetryPolicy.shouldRetry(it, retryable = true) })
        assertEquals(false, NetworkRetryPolicy.shouldRetry(0, retryable = false))
    }

    @Test fun onlyTimeoutTooEarlyRateLimitAndServerErrorsAreTransient() {
        // 499 and 600 sit just outside the 5xx bounds and must stay non-transient; of the 4xx
        // codes only 408, 425 and 429 are transient.
        val transient = listOf(400, 401, 404, 408, 409, 425, 429, 499, 500, 503, 599, 600)
            .filter(NetworkRetryPolicy::isTransientHttpStatus)
        assertEquals(listOf(408, 425, 429, 500, 503, 599), transient)
    }
}
