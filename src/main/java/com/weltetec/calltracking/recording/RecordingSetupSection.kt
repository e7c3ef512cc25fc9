/*
 * Lets the user pick a recording folder through the system folder picker, keeps read access to it,
 * scans it on a worker thread, matches the found recordings against the call log and lists up to
 * ten matches with play and stop buttons. All shared state is remembered Compose state, and it is
 * written only on the main thread: the scan thread and the playback callbacks post their results
 * through one main-looper handler. Picking a folder stops playback, saves the grant, clears old
 * results and scans only if the save succeeded. A scan refuses to start while another is running
 * and rescans if the selected folder changed mid-scan.
 */
package com.weltetec.calltracking.recording

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltetec.calltracking.calllog.CallLogReader
import java.text.DateFormat
import java.util.Date

@Composable
fun RecordingSetupSection() {
    // The application context is used so the remembered controller and the scan thread keep the
    // application context rather than the activity's.
    val context = LocalContext.current.applicationContext
    // This is the only route by which background scan results and playback callbacks reach the
    // state below.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Remembered, so one controller lives across recompositions; it is released by the effect
    // below.
    val playbackController = remember { RecordingPlaybackController(context) }

    // The key is the remembered controller, so onDispose runs once, when this section leaves
    // composition.
    DisposableEffect(playbackController) {
        onDispose {
            playbackController.release()
        }
    }

    // Loaded once at first composition; after that only the picker callback changes it.
    var folderUri by remember {
        mutableStateOf(RecordingFolderStore.load(context))
    }
    // False when no folder is stored; afterwards it is rewritten only by the picker callback and
    // by scan results.
    var hasPersistedAccess by remember {
        mutableStateOf(folderUri?.let { uri ->
            RecordingFolderStore.hasPersistedReadAccess(context, uri)
        } ?: false)
    }
    // Null hides the "Compatible recordings found" line, and a successful scan sets it; a value of
    // 0 is still shown.
    var compatibleRecordingsCount by remember {
        mutableStateOf<Int?>(null)
    }
    var matchedRecordings by remember {
        mutableStateOf<List<RecordingCallMatcher.Match>>(emptyList())
    }
    // Null and 0 both hide the unmatched line, because the check below needs a count above zero.
    var unmatchedRecordingsCount by remember {
        mutableStateOf<Int?>(null)
    }
    var folderVerificationMessage by remember {
        mutableStateOf<String?>(null)
    }
    var playbackMessage by remember {
        mutableStateOf<String?>(null)
    }
    // The string form of the playing recording's Uri; each row compares it with its own key to
    // choose between Stop and Play.
    var playingRecordingUri by remember {
        mutableStateOf<String?>(null)
    }
    // Guards scanFolder against re-entry and disables the Scan button; it is cleared only inside
    // posted result blocks or the folder-changed branch.
    var folderScanInProgress by remember {
        mutableStateOf(false)
    }

    // Called before any scan or folder change, so no row can keep a Stop label for a list that is
    // about to be replaced.
    fun stopPlayback() {
        playbackController.stop()
        playingRecordingUri = null
        playbackMessage = null
    }

    // Scans on a background thread and applies the results on the main thread.
    fun scanFolder(folder: Uri) {
        // A second request during a scan is dropped; the only follow-up scan is the one
        // postIfStillSelected starts.
        if (folderScanInProgress) return

        // The matched list is cleared next, which would remove the row of any recording that is
        // still playing.
        stopPlayback()
        matchedRecordings = emptyList()
        unmatchedRecordingsCount = null
        folderScanInProgress = true
        folderVerificationMessage = "Scanning selected folder..."

        // Results are applied only while the scanned folder is still the selected one. A folder
        // picked during the scan is scanned once this one ends, and the old results are dropped.
        fun postIfStillSelected(apply: () -> Unit) = mainHandler.post {
            // Read on the main thread when the post runs, so it compares against the selection as
            // of that moment, not as of when the scan started.
            if (folder == folderUri) {
                apply()
            } else {
                // Cleared before the recursive call, because otherwise the guard at the top of
                // scanFolder would return at once.
                folderScanInProgress = false
                folderUri?.let { selected -> scanFolder(selected) }
            }
        }

        Thread {
            val scanResult =
                RecordingFolderScanner.scan(
                    context = context,
                    folderUri = folder
                )

            when (scanResult) {
                is RecordingFolderScanner.ScanResult.Success -> {
                    // The call log is read only after a successful folder scan, capped at 100
                    // records.
                    val callsResult =
                        CallLogReader.readRecentCalls(
                            context = context,
                            maxRecords = 100
                        )

                    // Null whenever the call log read did not succeed; the else branch below then
                    // explains why, using callsResult.
                    val matchResult =
                        if (
                            callsResult is
                                CallLogReader.ReadResult.Success
                        ) {
                            RecordingCallMatcher.match(
                                recordings =
                                    scanResult.files,
                                calls =
                                    callsResult.calls
                            )
                        } else {
                            null
                        }

                    postIfStillSelected {
                        // A successful scan shows the folder is readable, so access is marked held
                        // even if an earlier check said otherwise.
                        hasPersistedAccess = true
                        compatibleRecordingsCount =
                            scanResult.files.size

                        if (matchResult != null) {
                            matchedRecordings = matchResult.matches
                            unmatchedRecordingsCount =
                                matchResult.unmatchedRecordings.size
                            // An empty folder is checked first, so it reports no compatible
                            // recordings rather than no matches. For example, 3 files with 1 match
                            // give "1 recording matched to a call.", and 2 matches give "2
                            // recordings matched to calls."
                            folderVerificationMessage =
                                when {
                                    scanResult.files.isEmpty() -> {
                                        "Recording folder is ready. No compatible recordings were found."
                                    }

                                    matchResult.matches.isEmpty() -> {
                                        "Recording folder is ready. No confident call matches were found."
                                    }

                                    else -> {
                                        "Recording folder is ready. ${matchResult.matches.size} ${if (
                                            matchResult.matches.size == 1
                                        ) {
                                            "recording matched to a call."
                                        } else {
                                            "recordings matched to calls."
                                        }}"
                                    }
                                }
                        } else {
                            // Without matching, every found file counts as unmatched: 5 files show
                            // "Unmatched recordings: 5".
                            matchedRecordings = emptyList()
                            unmatchedRecordingsCount =
                                scanResult.files.size
                            folderVerificationMessage =
                                when {
                                    scanResult.files.isEmpty() -> {
                                        "Recording folder is ready. No compatible recordings were found."
                                    }

                                    // PermissionRequired is compared by equality, while Failure is
                                    // type-checked so that its message can be shown; any other
                                    // non-success result falls through to the generic text.
                                    callsResult ==
                                        CallLogReader.ReadResult
                                            .PermissionRequired -> {
                                        "Recordings were found, but call history permission is required before they can be matched."
                                    }

                                    callsResult is CallLogReader.ReadResult.Failure -> {
                                        callsResult.message
                                    }

                                    else -> {
                                        "Recordings were found, but call matching is unavailable."
                                    }
                                }
                        }

                        // Cleared in the same posted block as the results, so the results and the
                        // re-enabled button appear together.
                        folderScanInProgress = false
                    }
                }

                RecordingFolderScanner.ScanResult
                    .AccessUnavailable -> {
                    postIfStillSelected {
                        // Marking access as lost switches the status to "Access lost" and hides
                        // the Scan button, which needs hasPersistedAccess.
                        hasPersistedAccess = false
                        compatibleRecordingsCount = null
                        matchedRecordings = emptyList()
                        unmatchedRecordingsCount = null
                        folderVerificationMessage =
                            "Folder access is no longer available. Select the recording folder again."
                        folderScanInProgress = false
                    }
                }

                is RecordingFolderScanner.ScanResult.Failure -> {
                    postIfStillSelected {
                        // Unlike AccessUnavailable, a plain failure leaves hasPersistedAccess as
                        // it was.
                        compatibleRecordingsCount = null
                        matchedRecordings = emptyList()
                        unmatchedRecordingsCount = null
                        folderVerificationMessage = scanResult.message
                        folderScanInProgress = false
                    }
                }
            }
        }.start()
    }

    // OpenDocumentTree takes the current folder as its starting location. A null result means the
    // user cancelled, and nothing changes.
    val selectFolderLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocumentTree()
        ) { selectedUri ->
            if (selectedUri != null) {
                stopPlayback()

                val persisted = RecordingFolderStore.save(
                    context = context,
                    treeUri = selectedUri
                )

                // When saving fails, the stored folder is reloaded, so the previously kept folder
                // stays shown instead of an unsaved one.
                folderUri = if (persisted) {
                    selectedUri
                } else {
                    RecordingFolderStore.load(context)
                }

                // Access counts as held only when the grant is actually listed as persisted for
                // the folder now shown: the new one, or the kept one when saving failed.
                hasPersistedAccess = folderUri?.let { shownUri ->
                    RecordingFolderStore.hasPersistedReadAccess(
                        context = context,
                        treeUri = shownUri
                    )
                } ?: false

                // Old results are cleared so the previous folder's counts are never shown against
                // the new folder.
                compatibleRecordingsCount = null
                matchedRecordings = emptyList()
                unmatchedRecordingsCount = null
                folderVerificationMessage = if (persisted) {
                    "Recording folder selected."
                } else {
                    "Unable to keep access to this folder. Please select another recording folder."
                }

                // If a scan of the previous folder is still running, this call returns at the
                // guard; that scan's posted result then sees the new folderUri and starts the
                // rescan.
                if (persisted) {
                    scanFolder(selectedUri)
                }
            }
        }

    Text(
        text = "Call recording",
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold
    )

    Spacer(
        modifier = Modifier.height(8.dp)
    )

    // A stored folder without a listed persisted grant reads as "Access lost", not "Not
    // configured".
    Text(
        text = when {
            folderUri == null -> "Status: Not configured"
            hasPersistedAccess -> "Status: Configured"
            else -> "Status: Access lost"
        },
        fontSize = 14.sp
    )

    // Copied to a local val so the null check smart-casts; a delegated state property cannot be
    // smart-cast.
    val foundRecordingsCount = compatibleRecordingsCount

    if (foundRecordingsCount != null) {
        Spacer(
            modifier = Modifier.height(6.dp)
        )

        Text(
            text = "Compatible recordings found: $foundRecordingsCount",
            fontSize = 13.sp
        )
    }

    if (matchedRecordings.isNotEmpty()) {
        Spacer(
            modifier = Modifier.height(6.dp)
        )

        Text(
            text = "Matched recordings: ${matchedRecordings.size}",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Same local copy for the smart cast; the check below hides both null and zero.
    val unmatchedCount = unmatchedRecordingsCount

    if (unmatchedCount != null && unmatchedCount > 0) {
        Spacer(
            modifier = Modifier.height(4.dp)
        )

        Text(
            text = "Unmatched recordings: $unmatchedCount",
            fontSize = 13.sp
        )
    }

    folderVerificationMessage?.let { message ->
        Spacer(
            modifier = Modifier.height(6.dp)
        )

        Text(
            text = message,
            fontSize = 13.sp
        )
    }

    if (matchedRecordings.isNotEmpty()) {
        Spacer(
            modifier = Modifier.height(16.dp)
        )

        Text(
            text = "Matched call recordings",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Only the first ten matches are rendered, while the count line above shows the full
        // total.
        matchedRecordings.take(10).forEach { match ->
            val recordingKey = match.recording.uri.toString()
            val isPlaying = playingRecordingUri == recordingKey

            Spacer(
                modifier = Modifier.height(12.dp)
            )

            // A blank number falls back to a placeholder, so the row never has an empty heading.
            Text(
                text = match.call.phoneNumber.ifBlank {
                    "Unknown number"
                },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(
                modifier = Modifier.height(2.dp)
            )

            Text(
                text = formatRecordingCallTime(
                    timestampMillis = match.call.startedAtMillis
                ),
                fontSize = 13.sp
            )

            Spacer(
                modifier = Modifier.height(2.dp)
            )

            // The direction's text is lowercased and only its first character is uppercased, so
            // "XY" becomes "Xy", followed by the duration, e.g. "Xy · 42 sec".
            Text(
                text = "${match.call.direction.toString().lowercase().replaceFirstChar {
                    it.uppercase()
                }} · ${match.call.durationSeconds} sec",
                fontSize = 13.sp
            )

            Spacer(
                modifier = Modifier.height(2.dp)
            )

            Text(
                text = match.recording.displayName,
                fontSize = 12.sp
            )

            Spacer(
                modifier = Modifier.height(2.dp)
            )

            // Shows the enum constant's name exactly as declared, followed by "confidence".
            Text(
                text = "${match.confidence.name} confidence",
                fontSize = 12.sp
            )

            Spacer(
                modifier = Modifier.height(8.dp)
            )

            // Tapping a playing row stops it; tapping any other row starts play on the controller
            // without first clearing playingRecordingUri, so the Stop label moves only once
            // onStarted fires.
            Button(
                onClick = {
                    if (isPlaying) {
                        playbackController.stop()
                        playingRecordingUri = null
                        playbackMessage =
                            "Playback stopped."
                        return@Button
                    }

                    playbackMessage =
                        "Opening recording..."

                    playbackController.play(
                        uri =
                            match.recording.uri,
                        onStarted = {
                            mainHandler.post {
                                // Playback callbacks are posted to the main handler before
                                // touching Compose state.
                                playingRecordingUri =
                                    recordingKey
                                playbackMessage =
                                    "Playing recording."
                            }
                        },
                        onCompleted = {
                            mainHandler.post {
                                // Only clears the key when this row is still the current one, so a
                                // late completion from an earlier recording does not reset another
                                // row's Stop label; the message is overwritten either way.
                                if (
                                    playingRecordingUri ==
                                        recordingKey
                                ) {
                                    playingRecordingUri =
                                        null
                                }

                                playbackMessage =
                                    "Playback completed."
                            }
                        },
                        onError = { error ->
                            mainHandler.post {
                                // Same guard as on completion; the message is replaced by the
                                // controller's error text.
                                if (
                                    playingRecordingUri ==
                                        recordingKey
                                ) {
                                    playingRecordingUri =
                                        null
                                }

                                playbackMessage =
                                    error
                            }
                        }
                    )
                },
                modifier =
                    Modifier.fillMaxWidth()
            ) {
                Text(
                    text =
                        if (isPlaying) {
                            "Stop recording"
                        } else {
                            "Play recording"
                        }
                )
            }
        }
    }

    playbackMessage?.let { message ->
        Spacer(
            modifier = Modifier.height(8.dp)
        )

        Text(
            text = message,
            fontSize = 13.sp
        )
    }

    Spacer(
        modifier = Modifier.height(14.dp)
    )

    // Playback stops before the picker opens, and the picker starts at the current folder when
    // there is one.
    Button(
        onClick = {
            stopPlayback()

            selectFolderLauncher.launch(
                folderUri
            )
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = if (folderUri == null) {
                "Select recording folder"
            } else {
                "Change recording folder"
            }
        )
    }

    // The Scan button appears only for a folder whose persisted grant was confirmed or whose last
    // scan succeeded.
    if (folderUri != null && hasPersistedAccess) {
        Spacer(
            modifier =
                Modifier.height(10.dp)
        )

        // Disabled while a scan runs, which matches the early return in scanFolder.
        Button(
            enabled =
                !folderScanInProgress,
            onClick = {
                folderUri?.let { folder ->
                    scanFolder(folder)
                }
            },
            modifier =
                Modifier.fillMaxWidth()
        ) {
            Text(
                text =
                    if (folderScanInProgress) {
                        "Scanning..."
                    } else {
                        "Scan recordings"
                    }
            )
        }
    }
}

/**
 * Uses the default locale and time zone, with a medium date and a short time, applied to epoch
 * milliseconds.
 */
private fun formatRecordingCallTime(
    timestampMillis: Long
): String {
    return DateFormat
        .getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
        )
        .format(
            Date(timestampMillis)
        )
}
