/*
 * Copies a recording into Downloads away from the main thread and reports the result with a toast.
 */
package com.weltetec.calltracking.ui.dashboard

import android.content.Context
import com.weltetec.calltracking.recording.RecordingFolderScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRecordingAndNotify(
    context: Context,
    selectedRecording: RecordingFolderScanner.RecordingFile
) {
    // The copy runs on Dispatchers.IO; the toast runs on the caller's dispatcher after it returns,
    // and a null URI counts as failure.
    val savedUri = withContext(Dispatchers.IO) {
        saveRecordingDirectlyToDownloads(context, selectedRecording)
    }
    if (savedUri != null) {
        context.toast("Recording saved to Downloads")
    } else {
        context.toast("Unable to download recording.")
    }
}
