/*
 * Lets the user enable call-recording discovery in one of two ways: by granting audio media read
 * permission, or by picking a document-tree folder whose persisted read access is stored. Four
 * remembered state values (folder URI, folder access, media access and status message) are updated
 * by the two launcher callbacks, and each recomposition re-derives the readiness flags from them.
 * On first composition the media permission is requested only when neither source is usable. A
 * successful grant or folder save schedules a sync immediately. Monitoring-permission and
 * storage-block problems are also shown, with buttons that open system settings or retry uploads.
 */
package com.weltetec.calltracking.recording

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltetec.calltracking.compliance.MonitoringServiceController
import com.weltetec.calltracking.compliance.OemBackgroundGuide

/**
 * Shared palette: green is used only for the Active badge, and amber for every warning line and
 * the Needs attention badge.
 */
private val RecordingSurface = Color.White
private val RecordingText = Color(0xFF17181C)
private val RecordingSecondary = Color(0xFF667085)
private val RecordingGreen = Color(0xFF2EAD4A)
private val RecordingAmber = Color(0xFFB54708)

@Composable
fun RecordingSyncSettingsScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    // The application context serves the store, scanner and scheduler calls; the raw LocalContext
    // is kept separately below so settings screens can start from an Activity without
    // FLAG_ACTIVITY_NEW_TASK.
    val context = LocalContext.current.applicationContext
    val folderUri = remember { mutableStateOf(RecordingFolderStore.load(context)) }
    // This starts false when no folder is stored; otherwise it checks whether the persisted read
    // grant still exists, because a stored URI can outlive its permission.
    val accessAvailable = remember { mutableStateOf(folderUri.value?.let { RecordingFolderStore.hasPersistedReadAccess(context, it) } ?: false) }
    val mediaAccessAvailable = remember { mutableStateOf(RecordingMediaStoreScanner.hasReadPermission(context)) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val activity = LocalContext.current
    val mediaAudioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        mediaAccessAvailable.value = granted || RecordingMediaStoreScanner.hasReadPermission(context)
        statusMessage.value = when {
            mediaAccessAvailable.value -> "Automatic recording discovery is ready."
            // When only the folder works, the message is cleared rather than prompting for a
            // permission the user does not need.
            accessAvailable.value -> null
            else -> "Allow Music & audio access or select the phone's call recording folder."
        }
        if (mediaAccessAvailable.value) RecordingAutoSyncScheduler.scheduleNow(context)
    }
    // Keyed on Unit, so this runs once each time the screen enters composition; a user whose saved
    // folder still has access is never prompted for media permission.
    LaunchedEffect(Unit) {
        mediaAccessAvailable.value = RecordingMediaStoreScanner.hasReadPermission(context)
        if (!mediaAccessAvailable.value && !accessAvailable.value) {
            mediaAudioPermissionLauncher.launch(RecordingMediaStoreScanner.requiredPermission())
        }
    }
    // A null uri means the picker was cancelled, and all state is left unchanged.
    val folderPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            val saved = RecordingFolderStore.save(context, uri)
            if (saved) {
                folderUri.value = uri
                accessAvailable.value = true
                statusMessage.value = "Recording folder updated."
                RecordingAutoSyncScheduler.scheduleNow(context)
            } else {
                // If saving fails, the previously stored URI is reloaded and rechecked, so the
                // screen reflects what actually remains stored rather than the rejected pick.
                folderUri.value = RecordingFolderStore.load(context)
                accessAvailable.value = folderUri.value?.let { RecordingFolderStore.hasPersistedReadAccess(context, it) } ?: false
                statusMessage.value = "Unable to keep access to this folder. Please select the phone call recording folder again."
            }
        }
    }

    // This equals "a required permission is missing OR the status notification is blocked"; either
    // condition alone flags the card.
    val permissionNeedsAttention = !(MonitoringServiceController.requiredPermissionsGranted(context) && !MonitoringServiceController.isStatusNotificationBlocked(context))
    // A non-null value means uploads are paused, and this text is shown to the user.
    val storageBlockMessage = RecordingUploadGate.storageBlockMessage(context)
    // Media permission alone is enough, but a folder needs both a URI and live access; for
    // example, a saved folder with a revoked grant and no media permission gives false.
    val discoveryReady = mediaAccessAvailable.value || (folderUri.value != null && accessAvailable.value)
    val brand = OemBackgroundGuide.brandOf(Build.MANUFACTURER, Build.BRAND)
    val folderHint = RecordingFolderHints.describe(brand)
    // An initial picker location is built only when the brand supplies a document ID, using the
    // external storage provider authority.
    val initialFolderUri: Uri? = RecordingFolderHints.initialDocumentId(brand)?.let {
        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", it)
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
    ) {
        OutlinedButton(onClick = onBack) { Text("← Back") }
        Spacer(Modifier.height(20.dp))
        Text("Call Recording Sync", color = RecordingText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Recordings for the registered business number synchronize automatically when the phone makes the recording available.",
            color = RecordingSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(22.dp))
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = RecordingSurface) {
            Column(Modifier.padding(16.dp)) {
                Text("Recording Sync", color = RecordingText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // The badge shows Active only when all three hold: discovery is ready, there is no
                // permission problem and there is no storage block.
                Text(
                    if (discoveryReady && !permissionNeedsAttention && storageBlockMessage == null) "● Active" else "● Needs attention",
                    color = if (discoveryReady && !permissionNeedsAttention && storageBlockMessage == null) RecordingGreen else RecordingAmber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (permissionNeedsAttention) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Phone or notification permission needs attention before background synchronization can continue.",
                        color = RecordingAmber,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            val intent = if (MonitoringServiceController.isStatusNotificationBlocked(context)) {
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            } else {
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            }
                            startSettingsActivity(activity, intent)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Fix Permission") }
                }
                // This repeats the launcher's prompt, so the card still explains the gap after
                // that message is cleared or replaced.
                if (!discoveryReady) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Allow Music & audio access or select the phone's call recording folder.",
                        color = RecordingAmber,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
                if (storageBlockMessage != null) {
                    Spacer(Modifier.height(10.dp))
                    Text("Recording uploads are paused: $storageBlockMessage", color = RecordingAmber, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    // Setting statusMessage triggers a recomposition, which re-reads
                    // storageBlockMessage and hides this section if the block was cleared.
                    OutlinedButton(
                        onClick = {
                            RecordingUploadGate.clearStorageBlock(context)
                            RecordingAutoSyncScheduler.scheduleNow(context)
                            statusMessage.value = "Recording upload retry requested."
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Retry Upload") }
                }

            }
        }

        Spacer(Modifier.height(22.dp))
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = RecordingSurface) {
            Column(Modifier.padding(16.dp)) {
                Text("Recording Folder", color = RecordingText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The folder case is checked first, so a configured folder is reported even when
                // media access is also granted.
                Text(
                    when {
                        folderUri.value != null && accessAvailable.value -> "Folder access configured"
                        mediaAccessAvailable.value -> "Automatic recording discovery is available"
                        else -> "Recording folder not configured"
                    },
                    color = RecordingSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(14.dp))
                folderHint?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = RecordingSecondary, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(6.dp))
                }
                // The picker opens at the current folder, then falls back to the brand's initial
                // location; if both are null, the system picks its own starting point.
                Button(
                    onClick = { folderPickerLauncher.launch(folderUri.value ?: initialFolderUri) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (folderUri.value != null && accessAvailable.value) "Change Recording Folder" else "Select Recording Folder") }
            }
        }

        // A status message stays visible until a later action replaces it; it is never cleared by
        // a timer.
        statusMessage.value?.let {
            Spacer(Modifier.height(14.dp))
            Text(it, color = RecordingSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Outside an Activity, FLAG_ACTIVITY_NEW_TASK is added because starting an activity from a
 * non-Activity context requires it.
 */
private fun startSettingsActivity(context: Context, intent: Intent) {
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Every exception is swallowed, so if no activity can handle the intent, the button silently
    // does nothing instead of crashing the screen.
    try { context.startActivity(intent) } catch (_: Exception) {}
}
