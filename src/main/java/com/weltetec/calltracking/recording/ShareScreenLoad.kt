/*
 * Loads the call-log entries that a shared recording could belong to, and reports the first
 * blocking problem through the problem state. It first checks that a file was shared, then that
 * stored device credentials exist. It then reads recent calls off the main thread. On success the
 * calls state receives the filtered list; otherwise problem receives a message.
 */
package com.weltetec.calltracking.recording

import androidx.compose.runtime.MutableState
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.security.DeviceCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShareRecordingActivity.loadSharedCalls(
    shared: ShareRecordingActivity.SharedFile?,
    problem: MutableState<String?>,
    calls: MutableState<List<CallLogReader.LocalCallRecord>>,
) {
    if (shared == null) {
        problem.value = "No audio file was received. Open a call recording in your phone app, tap Share, and choose Veltrano."
        return
    }
    val credentials = DeviceCredentialStore.load(applicationContext)
    if (credentials == null) {
        problem.value = "This phone is not signed in. Open Veltrano Call Tracking and finish setup first."
        return
    }
    when (val result = withContext(Dispatchers.IO) { CallLogReader.readRecentCalls(applicationContext, 200) }) {
        is CallLogReader.ReadResult.Success -> {
            // Keeps only calls expected to have a recording, newest first, capped at 60 of the 200
            // read.
            val expected = result.calls
                .filter { RecordingBacklogEngine.expectsRecording(it) }
                .sortedByDescending { it.startedAtMillis }
                .take(60)
            calls.value = expected
        }
        CallLogReader.ReadResult.PermissionRequired -> {
            problem.value = "Call log permission is needed. Open Veltrano Call Tracking and allow it."
        }
        is CallLogReader.ReadResult.Failure -> {
            problem.value = result.message
        }
    }
}
