/*
 * Decides what to do with a request to resync a call's recording. resolveCall looks for a local
 * call-log record with both the requested id and start time and passes it to the found callback;
 * if none matches, it passes the request values to the lookup callback. decide then turns the
 * call's availability and the recording-search signals into one Action. The object keeps no state,
 * so callers compute every input.
 */
package com.weltetec.calltracking.recording

import com.weltetec.calltracking.calllog.CallLogReader

object RecordingResyncTargetSelector {

    enum class CallAvailability {
        FOUND,
        NOT_FOUND,
        NOT_ON_BUSINESS_SIM,
        UNKNOWN
    }

    enum class Action {
        UPLOAD,
        REPORT_NOT_FOUND,
        WAIT_FOR_RECORDING,
        PENDING_UNCERTAIN_MATCH,
        PENDING_NOT_BUSINESS_SIM,
        PENDING_SEARCH_INCOMPLETE,
        /**
         * The server reports it already holds a recording of this exact call.
         */
        PENDING_SERVER_HAS_RECORDING
    }

    fun <T> resolveCall(
        recentCalls: List<CallLogReader.LocalCallRecord>,
        requestSourceCallLogId: Long,
        requestStartedAtMillis: Long,
        found: (CallLogReader.LocalCallRecord) -> T,
        lookup: (Long, Long) -> T
    ): T {
        // firstOrNull means the first of several matching records wins. A record with the same id
        // but a different start time counts as a different call.
        val exactMatch = recentCalls.firstOrNull {
            matches(
                localSourceCallLogId = it.callLogId,
                localStartedAtMillis = it.startedAtMillis,
                requestSourceCallLogId = requestSourceCallLogId,
                requestStartedAtMillis = requestStartedAtMillis
            )
        }
        return if (exactMatch != null) {
            found(exactMatch)
        } else {
            lookup(requestSourceCallLogId, requestStartedAtMillis)
        }
    }

    fun matches(
        localSourceCallLogId: Long,
        localStartedAtMillis: Long,
        requestSourceCallLogId: Long,
        requestStartedAtMillis: Long
    ): Boolean =
        localSourceCallLogId == requestSourceCallLogId &&
            localStartedAtMillis == requestStartedAtMillis

    fun decide(
        call: CallAvailability,
        callMayStillBeRecording: Boolean,
        searchComplete: Boolean,
        bestConfidence: RecordingCallMatcher.Confidence?,
        alreadyUploadedLocally: Boolean,
        serverReportedDuplicateRecently: Boolean,
    ): Action = when (call) {
        CallAvailability.NOT_ON_BUSINESS_SIM -> Action.PENDING_NOT_BUSINESS_SIM
        // An UNKNOWN availability waits for a complete search instead of being reported as not
        // found.
        CallAvailability.UNKNOWN -> Action.PENDING_SEARCH_INCOMPLETE
        CallAvailability.NOT_FOUND -> Action.REPORT_NOT_FOUND
        // Order matters here. A recent server duplicate overrides even HIGH confidence, and HIGH
        // confidence uploads even while the call may still be recording. For example, with null
        // confidence, no recording in progress and a complete search, the result is
        // REPORT_NOT_FOUND.
        CallAvailability.FOUND -> when {
            // Duplicate-upload guard: the server already has this call's recording, so do not
            // upload it again. alreadyUploadedLocally does not affect the decision.
            serverReportedDuplicateRecently -> Action.PENDING_SERVER_HAS_RECORDING
            bestConfidence == RecordingCallMatcher.Confidence.HIGH -> Action.UPLOAD
            callMayStillBeRecording -> Action.WAIT_FOR_RECORDING
            !searchComplete -> Action.PENDING_SEARCH_INCOMPLETE
            bestConfidence != null -> Action.PENDING_UNCERTAIN_MATCH
            else -> Action.REPORT_NOT_FOUND
        }
    }
}
