package com.weltetec.calltracking.recording

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.IntentCompat
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.ui.theme.WeltetecCallTrackingTheme
import java.text.DateFormat
import kotlinx.coroutines.launch

private val ShareBackground = Color(0xFFF5F7FB)
private val ShareText = Color(0xFF17181C)
private val ShareSecondary = Color(0xFF667085)
private val ShareGreen = Color(0xFF2EAD4A)
private val ShareAmber = Color(0xFFB54708)

/**
 * Share target for audio files: the phone's own recorder or file app shares a call recording
 * here, the user picks the call it belongs to, and the file is uploaded for that call.
 */
class ShareRecordingActivity : ComponentActivity() {

    /** The shared audio file, with what its provider tells about it. */
    data class SharedFile(
        val uri: Uri,
        val displayName: String,
        val mimeType: String?,
        /** Null when the provider does not report a size. */
        val sizeBytes: Long?,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shared = sharedFileFrom(intent)
        setContent {
            WeltetecCallTrackingTheme {
                ShareScreen(shared)
            }
        }
    }

    @Composable
    private fun ShareScreen(shared: SharedFile?) {
        val problem = remember { mutableStateOf<String?>(null) }
        val calls = remember { mutableStateOf<List<CallLogReader.LocalCallRecord>>(emptyList()) }
        val loading = remember { mutableStateOf(true) }
        val selectedKeyState = remember { mutableStateOf<Pair<Long, Long>?>(null) }
        val uploading = remember { mutableStateOf(false) }
        val resultOk = remember { mutableStateOf<Boolean?>(null) }
        val resultMessage = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

        LaunchedEffect(Unit) {
            loadSharedCalls(shared, problem, calls)
            loading.value = false
        }

        Surface(modifier = Modifier.fillMaxSize(), color = ShareBackground) {
            Column(modifier = Modifier.fillMaxSize().padding(18.dp)) {
                Text("Attach Call Recording", color = ShareText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                shared?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it.displayName, color = ShareSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(16.dp))

                val items = calls.value
                when {
                    problem.value != null -> {
                        Text(problem.value.orEmpty(), color = ShareAmber, fontSize = 13.sp, lineHeight = 19.sp)
                    }
                    loading.value -> CircularProgressIndicator()
                    items.isEmpty() -> {
                        Text("No recent calls are waiting for a recording.", color = ShareSecondary, fontSize = 13.sp)
                    }
                    else -> {
                        Text("Choose the call this recording belongs to.", color = ShareSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        val itemContent = remember(items) {
                            ShareRecordingItemContent(items, this@ShareRecordingActivity, selectedKeyState, dateFormat)
                        }
                        // A call is keyed by log id plus start time, the same key the rows select by.
                        val itemKey = remember(items) {
                            ItemKeyLambda({ (it as CallLogReader.LocalCallRecord).let { call -> call.callLogId to call.startedAtMillis } }, items)
                        }
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            items(
                                count = items.size,
                                key = { index -> itemKey(index)!! },
                                contentType = ItemContentTypeLambda(NullContentType, items),
                            ) { index ->
                                itemContent(this, index)
                            }
                        }

                        if (uploading.value) {
                            Spacer(Modifier.height(10.dp))
                            Text("Uploading recording…", color = ShareSecondary, fontSize = 12.sp)
                        }
                        resultMessage.value?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                it,
                                color = if (resultOk.value == true) ShareGreen else ShareAmber,
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        val chosen = items.firstOrNull { (it.callLogId to it.startedAtMillis) == selectedKeyState.value }
                        Button(
                            onClick = {
                                if (shared != null && chosen != null) {
                                    uploading.value = true
                                    resultOk.value = null
                                    resultMessage.value = null
                                    scope.launch {
                                        uploadChosenRecording(chosen, shared, uploading, resultOk, resultMessage)
                                        // Clearing the selection recomposes the rows, so the call
                                        // just attached shows as already uploaded.
                                        if (resultOk.value == true) selectedKeyState.value = null
                                    }
                                }
                            },
                            enabled = chosen != null && !uploading.value,
                            modifier = Modifier.fillMaxWidth(),
                            content = attachRecordingButtonLambda,
                        )
                    }
                }
            }
        }
    }

    /** Call length as "2m 5s", or "45s" under a minute; negative lengths show as "0s". */
    internal fun formatDuration(seconds: Long): String {
        val safeSeconds = seconds.coerceAtLeast(0L)
        val minutes = safeSeconds / 60L
        val leftoverSeconds = safeSeconds % 60L
        return if (minutes > 0L) "${minutes}m ${leftoverSeconds}s" else "${leftoverSeconds}s"
    }

    /** The line shown under the list once an upload has ended. */
    internal fun describe(outcome: ManualRecordingUploader.Outcome): String = when (outcome) {
        ManualRecordingUploader.Outcome.Uploaded -> "Recording attached to the call."
        ManualRecordingUploader.Outcome.AlreadyUploaded -> "This recording is already uploaded for this call."
        ManualRecordingUploader.Outcome.Unauthenticated ->
            "This phone is no longer signed in. Open the app and finish setup again."
        is ManualRecordingUploader.Outcome.RateLimited -> outcome.message
        is ManualRecordingUploader.Outcome.StorageBlocked -> "Recording uploads are paused: ${outcome.message}"
        is ManualRecordingUploader.Outcome.Transient -> "${outcome.message} Please try again later."
        is ManualRecordingUploader.Outcome.Rejected -> outcome.message
    }

    /**
     * The file of an ACTION_SEND share, named and sized from its provider's OpenableColumns; null
     * when the intent carries no stream.
     */
    private fun sharedFileFrom(intent: Intent?): SharedFile? {
        if (intent?.action != Intent.ACTION_SEND) return null
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: return null
        var displayName: String? = null
        var sizeBytes: Long? = null
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) displayName = cursor.getString(nameIndex)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) sizeBytes = cursor.getLong(sizeIndex)
                }
            }
        } catch (_: SecurityException) {
            // A sender that granted no read access leaves name and size unknown; the upload then
            // reports that the file could not be read.
        }
        return SharedFile(
            uri = uri,
            displayName = displayName ?: uri.lastPathSegment ?: "call-recording",
            mimeType = contentResolver.getType(uri) ?: intent.type,
            sizeBytes = sizeBytes,
        )
    }
}
