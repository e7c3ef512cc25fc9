/*
 * Looks up the recording file for one call: it loads the saved folder, scans it, and matches its
 * files against the call, returning null when any step fails.
 */
package com.weltetec.calltracking.ui.dashboard

import android.content.Context
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.recording.RecordingCallMatcher
import com.weltetec.calltracking.recording.RecordingFolderScanner
import com.weltetec.calltracking.recording.RecordingFolderStore

internal fun Context.findRecordingForCall(call: CallLogReader.LocalCallRecord): RecordingFolderScanner.RecordingFile? {
    // Without a saved folder, no recording can be found.
    val folderUri = RecordingFolderStore.load(this) ?: return null
    val recordingFiles = when (val result = RecordingFolderScanner.scan(this, folderUri)) {
        is RecordingFolderScanner.ScanResult.Success -> result.files
        else -> return null
    }
    // Only the first match with HIGH confidence counts; lower-confidence matches give null.
    return RecordingCallMatcher
        .match(recordingFiles, listOf(call))
        .matches
        .firstOrNull { it.confidence == RecordingCallMatcher.Confidence.HIGH }
        ?.recording
}
