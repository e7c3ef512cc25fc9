/*
 * Uploads the shared file as the recording for the call the user chose, doing the work on the IO
 * dispatcher, then publishes the outcome through three states.
 */
package com.weltetec.calltracking.recording

import androidx.compose.runtime.MutableState
import com.weltetec.calltracking.calllog.CallLogReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShareRecordingActivity.uploadChosenRecording(
    chosen: CallLogReader.LocalCallRecord,
    file: ShareRecordingActivity.SharedFile,
    uploading: MutableState<Boolean>,
    resultOk: MutableState<Boolean?>,
    resultMessage: MutableState<String?>,
) {
    val outcome = withContext(Dispatchers.IO) {
        ManualRecordingUploader.upload(
            applicationContext,
            chosen,
            file.uri,
            file.displayName,
            file.mimeType,
            file.sizeBytes,
        )
    }
    uploading.value = false
    // Both a fresh upload and an already-uploaded one count as success; any other outcome sets
    // false.
    resultOk.value = outcome is ManualRecordingUploader.Outcome.Uploaded ||
        outcome is ManualRecordingUploader.Outcome.AlreadyUploaded
    resultMessage.value = describe(outcome)
}
