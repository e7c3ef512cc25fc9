package com.weltetec.calltracking.recording

import com.weltetec.calltracking.calllog.CallLogReader

/**
 * Pure decisions for the pending-recording retry loop; these are functions of their inputs only.
 */
object RecordingRetryPolicy {

    /** How far after hang-up a call is still considered "maybe recording". */
    const val RECENT_CALL_WINDOW_MS = 10 * 60_000L

    /**
     * True when [call] plausibly still has its recording in flight:
     *  - missed calls never count;
     *  - calls with `durationSeconds <= 0` never count;
     *  - otherwise the call counts if hang-up is at most [RECENT_CALL_WINDOW_MS] before [nowMillis].
     *    Hang-up is computed from [CallLogReader.LocalCallRecord.startedAtMillis] + duration.
     */
    fun mayStillBeRecording(call: CallLogReader.LocalCallRecord, nowMillis: Long): Boolean {
        if (call.direction == CallLogReader.CallDirection.MISSED) return false
        if (call.durationSeconds <= 0L) return false
        // Example: start 1,000,000 ms, 90 s duration gives hang-up at 1,090,000 ms.
        val endedAtMs = call.startedAtMillis + call.durationSeconds * 1_000L
        val msSinceHangUp = nowMillis - endedAtMs
        // A negative gap (clock behind hang-up) is excluded; the window is inclusive, so exactly
        // 600,000 ms after hang-up still counts.
        return msSinceHangUp in 0..RECENT_CALL_WINDOW_MS
    }

    /**
     * Whether any of the calls that did NOT yield a confident recording may still be recording.
     */
    fun awaitingRecording(
        callsWithoutConfidentRecording: List<CallLogReader.LocalCallRecord>,
        nowMillis: Long
    ): Boolean = callsWithoutConfidentRecording.any { mayStillBeRecording(it, nowMillis) }

    /**
     * Whether another pass should run: a recording may still arrive, a transient failure occurred,
     * or more uploads are pending than [maximumUploadsPerRun] allows in one run.
     */
    fun needsAnotherPass(
        awaitingRecording: Boolean,
        transientFailure: Boolean,
        pendingSafeUploadCount: Int,
        maximumUploadsPerRun: Int
    ): Boolean = awaitingRecording || transientFailure || pendingSafeUploadCount > maximumUploadsPerRun
}
