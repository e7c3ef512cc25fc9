package com.weltetec.calltracking.recording

import com.weltetec.calltracking.calllog.CallLogReader.CallDirection
import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord
import com.weltetec.calltracking.recording.RecordingCallMatcher.Confidence
import com.weltetec.calltracking.recording.RecordingResyncTargetSelector.Action
import com.weltetec.calltracking.recording.RecordingResyncTargetSelector.CallAvailability
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingResyncTargetSelectorTest {
    private fun decide(
        call: CallAvailability = CallAvailability.FOUND,
        recording: Boolean = false,
        complete: Boolean = true,
        confidence: Confidence? = null,
        duplicate: Boolean = false,
    ) = RecordingResyncTargetSelector.decide(call, recording, complete, confidence, alreadyUploadedLocally = true, serverReportedDuplicateRecently = duplicate)

    @Test fun resolvesOnlyACallWithTheSameIdAndStartTime() {
        val calls = listOf(
            LocalCallRecord(7, "1", CallDirection.INCOMING, 100, 5, "c", "a"),
            LocalCallRecord(7, "2", CallDirection.INCOMING, 200, 5, "c", "a"),
        )
        // Both calls have id 7, so the start time picks between them. With no exact pair the id
        // and start go to the lookup.
        val pick = { id: Long, start: Long ->
            RecordingResyncTargetSelector.resolveCall(calls, id, start, { "found ${it.phoneNumber}" }, { i, s -> "lookup $i@$s" })
        }
        assertEquals("found 2", pick(7, 200))
        assertEquals("lookup 7@300", pick(7, 300))
    }

    @Test fun availabilityDecidesBeforeAnyMatchState() {
        // Any availability but FOUND decides the action, even with a HIGH confidence match.
        assertEquals(Action.PENDING_NOT_BUSINESS_SIM, decide(CallAvailability.NOT_ON_BUSINESS_SIM, confidence = Confidence.HIGH))
        assertEquals(Action.PENDING_SEARCH_INCOMPLETE, decide(CallAvailability.UNKNOWN, confidence = Confidence.HIGH))
        assertEquals(Action.REPORT_NOT_FOUND, decide(CallAvailability.NOT_FOUND, confidence = Confidence.HIGH))
    }

    @Test fun aFoundCallFollowsTheDuplicateConfidenceWaitingAndSearchOrder() {
        // A server duplicate is checked first. Then a confidence with the recording flag uploads
        // even while the search is incomplete, and the flag alone waits. Next an incomplete search
        // stays pending, then MEDIUM is uncertain, and with nothing at all the call is reported
        // not found.
        assertEquals(Action.PENDING_SERVER_HAS_RECORDING, decide(confidence = Confidence.HIGH, duplicate = true))
        assertEquals(Action.UPLOAD, decide(confidence = Confidence.HIGH, recording = true, complete = false))
        assertEquals(Action.WAIT_FOR_RECORDING, decide(recording = true, complete = false))
        assertEquals(Action.PENDING_SEARCH_INCOMPLETE, decide(complete = false, confidence = Confidence.MEDIUM))
        assertEquals(Action.PENDING_UNCERTAIN_MATCH, decide(confidence = Confidence.MEDIUM))
        assertEquals(Action.REPORT_NOT_FOUND, decide())
    }
}
