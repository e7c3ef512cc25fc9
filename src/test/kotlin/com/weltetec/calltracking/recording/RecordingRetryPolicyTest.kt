package com.weltetec.calltracking.recording

import com.weltetec.calltracking.calllog.CallLogReader.CallDirection
import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingRetryPolicyTest {
    private fun call(direction: CallDirection = CallDirection.INCOMING, duration: Long = 90) =
        LocalCallRecord(1, "+15550100", direction, startedAtMillis = 1_000_000, durationSeconds = duration,
            phoneAccountComponentName = "c", phoneAccountId = "a")

    @Test fun aCallCountsAsRecordingOnlyWithinTheWindowAfterHangUp() {
        // The call starts at 1 000 000 ms and lasts 90 s, so it hangs up at 1 090 000.
        val hangUp = 1_090_000L
        val window = RecordingRetryPolicy.RECENT_CALL_WINDOW_MS
        // Both ends of the window count: the hang-up and the hang-up plus the window. One
        // millisecond before or after does not.
        assertEquals(
            listOf(false, true, true, false),
            listOf(hangUp - 1, hangUp, hangUp + window, hangUp + window + 1)
                .map { RecordingRetryPolicy.mayStillBeRecording(call(), it) }
        )
    }

    @Test fun missedAndZeroLengthCallsNeverWait() {
        assertFalse(RecordingRetryPolicy.mayStillBeRecording(call(CallDirection.MISSED), 1_090_000))
        assertFalse(RecordingRetryPolicy.mayStillBeRecording(call(duration = 0), 1_000_000))
        // One waiting call is enough; the zero-length call is ignored.
        assertTrue(RecordingRetryPolicy.awaitingRecording(listOf(call(duration = 0), call()), 1_100_000))
    }

    @Test fun anotherPassRunsForWaitingTransientOrOverflowingUploads() {
        // Exactly the per-run cap fits in one pass and one over needs another. Either leading flag
        // alone also forces a pass.
        assertFalse(RecordingRetryPolicy.needsAnotherPass(false, false, pendingSafeUploadCount = 5, maximumUploadsPerRun = 5))
        assertTrue(RecordingRetryPolicy.needsAnotherPass(false, false, pendingSafeUploadCount = 6, maximumUploadsPerRun = 5))
        assertTrue(RecordingRetryPolicy.needsAnotherPass(true, false, 0, 5))
        assertTrue(RecordingRetryPolicy.needsAnotherPass(false, true, 0, 5))
    }
}
