package com.weltetec.calltracking.ui.dashboard

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weltetec.calltracking.PairDeviceScreen
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord
import com.weltetec.calltracking.compliance.BackgroundSetupDialog
import com.weltetec.calltracking.compliance.BatteryExemption
import com.weltetec.calltracking.compliance.MonitoringServiceController
import com.weltetec.calltracking.recording.RecordingCapability
import com.weltetec.calltracking.recording.RecordingFolderScanner
import com.weltetec.calltracking.recording.RecordingSyncSettingsScreen
import com.weltetec.calltracking.sync.CallSyncStateStore
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore
import com.weltetec.calltracking.update.UpdateBanner
import java.text.DateFormat
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val DashboardPrimaryRed = Color(0xFFD63D41)
private val DashboardPrimaryText = Color(0xFF17181C)
private val DashboardSecondaryText = Color(0xFF667085)
private val DashboardBorder = Color(0xFFE4E7EC)
private val DashboardSurface = Color(0xFFFAFAFA)
private val DashboardSoftRed = Color(0xFFFBEAEC)
private val DashboardGreen = Color(0xFF2EAD4A)
private val DashboardSoftGreen = Color(0xFFEAF7ED)
private val DashboardAmber = Color(0xFF93370D)
private val DashboardSoftAmber = Color(0xFFFEF3E2)

/**
 * The screen shown once onboarding is complete: Home, Calls, Team and More, switched from the tab
 * row at the bottom. The calls, the tracking health and the recording state are loaded together,
 * again on every resume and three seconds after the last call-log change.
 */
@Composable
fun DashboardScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var section by remember { mutableStateOf(DashboardSection.OVERVIEW) }
    var showAnalytics by remember { mutableStateOf(false) }
    var showRecordingSettings by remember { mutableStateOf(false) }
    var showBackgroundSetup by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // null until the first load finishes, so the sections can tell loading from an empty result.
    var snapshot by remember { mutableStateOf<DashboardSnapshot?>(null) }
    var health by remember { mutableStateOf<TrackingHealth?>(null) }
    var recordingState by remember { mutableStateOf<RecordingCapability.State?>(null) }

    LaunchedEffect(reloadKey) {
        snapshot = withContext(Dispatchers.IO) { context.loadedSnapshot() }
        health = withContext(Dispatchers.IO) { trackingHealth(context.applicationContext) }
        recordingState = withContext(Dispatchers.IO) { context.loadRecordingState() }
    }

    DisposableEffect(lifecycleOwner) {
        val applicationContext = context.applicationContext
        val handler = Handler(Looper.getMainLooper())
        val reload = Runnable { reloadKey++ }
        // Resuming reloads too, so permissions granted in the system settings show at once.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reload.run()
        }
        val callLogObserver = CallLogObserver(handler, reload)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        try {
            applicationContext.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver)
        } catch (_: Exception) {
            // Without the observer the list still reloads on resume.
        }
        CallLogObserverDisposable(handler, reload, lifecycleOwner.lifecycle, lifecycleObserver, applicationContext, callLogObserver)
    }

    // Shown at most once per app version, and only while the battery exemption is missing.
    LaunchedEffect(Unit) {
        if (BatteryExemption.shouldPromptOnce(context, BatteryExemption.appVersionCode(context))) {
            showBackgroundSetup = true
        }
    }

    if (showBackgroundSetup) {
        BackgroundSetupDialog(onDismiss = { showBackgroundSetup = false })
    }

    if (showAnalytics) {
        BackHandler { showAnalytics = false }
        AnalyticsScreen(calls = snapshot?.calls.orEmpty(), onBack = { showAnalytics = false })
        return
    }
    if (showRecordingSettings) {
        BackHandler { showRecordingSettings = false }
        RecordingSyncSettingsScreen(onBack = { showRecordingSettings = false })
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (section) {
                DashboardSection.OVERVIEW -> OverviewSection(
                    health = health,
                    recordingState = recordingState,
                    calls = snapshot?.calls,
                    onOpenAnalytics = { showAnalytics = true },
                )
                DashboardSection.CALLS -> CallsSection(snapshot)
                DashboardSection.TEAM -> PairDeviceScreen()
                DashboardSection.MORE -> MoreSection(
                    onOpenRecordingSettings = { showRecordingSettings = true },
                    onOpenBackgroundSetup = { showBackgroundSetup = true },
                )
            }
        }
        TabRow(
            selectedTabIndex = section.ordinal,
            containerColor = Color.White,
            contentColor = DashboardPrimaryRed,
        ) {
            DashboardSection.entries.forEach { item ->
                Tab(
                    selected = section == item,
                    onClick = { section = item },
                    text = { Text(item.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) },
                    unselectedContentColor = DashboardSecondaryText,
                )
            }
        }
    }
}

@Composable
private fun OverviewSection(
    health: TrackingHealth?,
    recordingState: RecordingCapability.State?,
    calls: List<LocalCallRecord>?,
    onOpenAnalytics: () -> Unit,
) {
    var period by remember { mutableStateOf(ActivityPeriod.TODAY) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp)
    ) {
        Text("Call Tracking", color = DashboardPrimaryText, fontSize = 27.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(16.dp))
        UpdateBanner()
        Spacer(modifier = Modifier.height(16.dp))

        when {
            health == null -> DashboardCard("Tracking", "Checking tracking status...", DashboardSecondaryText, DashboardSurface)
            !health.healthy -> DashboardCard("Tracking needs attention", health.reason.orEmpty(), DashboardPrimaryRed, DashboardSoftRed)
            health.warning -> DashboardCard("Tracking is active", health.reason.orEmpty(), DashboardAmber, DashboardSoftAmber)
            else -> DashboardCard("Tracking is active", health.reason ?: "Business calls are being tracked.", DashboardGreen, DashboardSoftGreen)
        }

        Spacer(modifier = Modifier.height(12.dp))
        when {
            recordingState == null -> DashboardCard("Call recordings", "Checking recording status...", DashboardSecondaryText, DashboardSurface)
            RecordingCapability.needsAttention(recordingState) -> DashboardCard(
                RecordingCapability.alertTitle(recordingState),
                RecordingCapability.alertText(recordingState),
                DashboardPrimaryRed,
                DashboardSoftRed,
            )
            else -> DashboardCard("Call recordings", RecordingCapability.summary(recordingState), DashboardGreen, DashboardSoftGreen)
        }

        Spacer(modifier = Modifier.height(22.dp))
        Text("Call summary", color = DashboardPrimaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActivityPeriod.entries.forEach { item ->
                AnalyticsPeriodChip(label = item.label, selected = period == item, onClick = { period = item })
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = if (calls == null) "Loading calls..." else CallListStats.summaryLine(callsInPeriod(calls, period)),
            color = DashboardPrimaryText,
            fontSize = 15.sp,
        )

        Spacer(modifier = Modifier.height(22.dp))
        Button(
            onClick = onOpenAnalytics,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DashboardPrimaryRed, contentColor = Color.White),
        ) {
            Text("View analytics", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun CallsSection(snapshot: DashboardSnapshot?) {
    val context = LocalContext.current
    var filter by remember { mutableStateOf(CallTypeFilter.ALL) }
    val calls = snapshot?.calls.orEmpty()
    val filteredCalls = remember(calls, filter) {
        calls.filter { filter.direction == null || it.direction == filter.direction }
    }
    val dial: (String) -> Unit = { number ->
        context.startOrToast(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), "No phone app is available.")
    }
    val sms: (String) -> Unit = { number ->
        context.startOrToast(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)), "No messaging app is available.")
    }
    // wa.me takes the number as digits only.
    val whatsApp: (String) -> Unit = { number ->
        context.startOrToast(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${number.filter(Char::isDigit)}")),
            "WhatsApp is not available.",
        )
    }
    val itemContent = DashboardCallListItem(
        items = filteredCalls,
        onWhatsApp = { call -> WhatsAppCallAction(whatsApp, call).sendWhatsApp() },
        onSms = { call -> SmsCallAction(sms, call).sendSms() },
        onCall = { call -> CallAction(dial, call).placeCall() },
    )

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp)) {
        Spacer(modifier = Modifier.height(18.dp))
        Text("Recent Calls", color = DashboardPrimaryText, fontSize = 27.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CallTypeFilter.entries.forEach { item ->
                AnalyticsPeriodChip(label = item.label, selected = filter == item, onClick = { filter = item })
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        when {
            snapshot == null -> Text("Loading calls...", color = DashboardSecondaryText, fontSize = 14.sp)
            snapshot.permissionRequired -> Text(
                "Call history permission is required to show business calls.",
                color = DashboardPrimaryRed,
                fontSize = 14.sp,
            )
            snapshot.errorMessage != null -> Text(snapshot.errorMessage, color = DashboardPrimaryRed, fontSize = 14.sp)
            filteredCalls.isEmpty() -> Text("No business calls yet.", color = DashboardSecondaryText, fontSize = 14.sp)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 18.dp),
            ) {
                items(filteredCalls.size, key = { index -> filteredCalls[index].callLogId }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}

@Composable
private fun MoreSection(onOpenRecordingSettings: () -> Unit, onOpenBackgroundSetup: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp)
    ) {
        Text("More", color = DashboardPrimaryText, fontSize = 27.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(18.dp))
        OutlinedButton(
            onClick = onOpenRecordingSettings,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(10.dp),
        ) {
            Text("Call recording sync", color = DashboardPrimaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedButton(
            onClick = onOpenBackgroundSetup,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(10.dp),
        ) {
            Text("Background sync setup", color = DashboardPrimaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * One call in the recent calls list: the contact name (the call log's cached name, else a
 * contacts lookup), the call details, the call, SMS and WhatsApp actions and, when the recording
 * folder holds a confident match for the call, its playback and save controls.
 */
@Composable
internal fun RecentCallRow(
    record: LocalCallRecord,
    onWhatsApp: () -> Unit,
    onSms: () -> Unit,
    onCall: () -> Unit,
) {
    val context = LocalContext.current
    // Both are keyed on the record, so a row reused for another call never shows the old call's
    // name or recording.
    var contactName by remember(record) { mutableStateOf(record.cachedContactName) }
    var recording by remember(record) { mutableStateOf<RecordingFolderScanner.RecordingFile?>(null) }
    LaunchedEffect(record) {
        if (contactName == null && record.phoneNumber.isNotBlank()) {
            contactName = withContext(Dispatchers.IO, ResolvedContactNameLookup(context.applicationContext, record.phoneNumber))
        }
        recording = withContext(Dispatchers.IO) { context.findRecordingForCall(record) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .border(1.dp, DashboardBorder, RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        Text(
            text = contactName ?: record.phoneNumber.ifBlank { "Unknown number" },
            color = DashboardPrimaryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (contactName != null) {
            Text(record.phoneNumber, color = DashboardSecondaryText, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "${record.direction.name.lowercase().replaceFirstChar { it.uppercase() }} · " +
                "${formatCallTime(record.startedAtMillis)} · ${CallListStats.talkTimeLabel(record.durationSeconds)}",
            color = DashboardSecondaryText,
            fontSize = 12.sp,
        )
        Row {
            TextButton(onClick = onCall) { Text("Call", color = DashboardPrimaryRed) }
            TextButton(onClick = onSms) { Text("SMS", color = DashboardPrimaryRed) }
            TextButton(onClick = onWhatsApp) { Text("WhatsApp", color = DashboardGreen) }
        }
        recording?.let { CallRecordingControls(it) }
    }
}

@Composable
private fun CallRecordingControls(recording: RecordingFolderScanner.RecordingFile) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val currentPositionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }

    DisposableEffect(recording.uri) {
        RecordingPlayerDisposable(player, isPlaying, currentPositionMs, durationMs)
    }
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            currentPositionMs.value = player.value?.currentPosition?.toLong() ?: 0L
            delay(500)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = {
            if (isPlaying.value) {
                player.releasePlayer(isPlaying, currentPositionMs, durationMs)
            } else {
                player.startPlayer(context, recording.uri, isPlaying, currentPositionMs, durationMs)
            }
        }) {
            Text(if (isPlaying.value) "Stop" else "Play recording", color = DashboardPrimaryText)
        }
        val duration = durationMs.value
        if (duration > 0L) {
            Text(
                "${formatPlaybackTime(currentPositionMs.value)} / ${formatPlaybackTime(duration)}",
                color = DashboardSecondaryText,
                fontSize = 12.sp,
            )
        }
        TextButton(onClick = { scope.launch { saveRecordingAndNotify(context, recording) } }) {
            Text("Save", color = DashboardPrimaryText)
        }
    }
}

@Composable
private fun DashboardCard(title: String, text: String, accent: Color, background: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background, RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (text.isNotEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text, color = DashboardPrimaryText, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * Permissions, the business SIM binding and the status notification come first; with all three
 * in place the last call sync status decides. A retrying sync is healthy with a warning.
 */
private fun trackingHealth(context: Context): TrackingHealth {
    if (!MonitoringServiceController.requiredPermissionsGranted(context)) {
        return TrackingHealth(healthy = false, reason = "Call, phone or notification permission is missing.")
    }
    if (!OnboardingStateStore.isBusinessBindingVerified(context)) {
        return TrackingHealth(healthy = false, reason = "The business SIM is not verified on this phone.")
    }
    if (MonitoringServiceController.isStatusNotificationBlocked(context)) {
        return TrackingHealth(healthy = false, reason = "The tracking notification is blocked.")
    }
    val sync = CallSyncStateStore.load(context)
    return when (sync.status) {
        null -> TrackingHealth(healthy = true, reason = "Waiting for the first call sync.")
        CallSyncStateStore.Status.UP_TO_DATE -> TrackingHealth(healthy = true)
        CallSyncStateStore.Status.CATCHING_UP ->
            TrackingHealth(healthy = true, reason = sync.pendingCount?.let { "$it calls waiting to sync." } ?: "Calls are syncing.")
        CallSyncStateStore.Status.RETRYING ->
            TrackingHealth(healthy = true, reason = sync.statusMessage ?: "Call sync will retry shortly.", warning = true)
        else -> TrackingHealth(healthy = false, reason = sync.statusMessage ?: sync.lastFailureMessage ?: "Call sync has stopped.")
    }
}

/** Days are taken in the device's zone; the week runs from Monday through today. */
private fun callsInPeriod(calls: List<LocalCallRecord>, period: ActivityPeriod): List<LocalCallRecord> {
    val zoneId = ZoneId.systemDefault()
    val today = LocalDate.now(zoneId)
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    return calls.filter { call ->
        val date = Instant.ofEpochMilli(call.startedAtMillis).atZone(zoneId).toLocalDate()
        when (period) {
            ActivityPeriod.TODAY -> date == today
            ActivityPeriod.YESTERDAY -> date == today.minusDays(1)
            ActivityPeriod.WEEK -> !date.isBefore(weekStart) && !date.isAfter(today)
            ActivityPeriod.MONTH -> date.year == today.year && date.monthValue == today.monthValue
            ActivityPeriod.YEAR -> date.year == today.year
            ActivityPeriod.ALL_TIME -> true
        }
    }
}

/**
 * The recent business calls, all of them since tracking started, so the summary and analytics
 * periods see every call; a missing permission or a read failure is carried in the snapshot.
 */
internal fun loadDashboardSnapshot(context: Context): DashboardSnapshot =
    when (val result = CallLogReader.readRecentCalls(context, null)) {
        is CallLogReader.ReadResult.Success -> DashboardSnapshot(calls = result.calls)
        CallLogReader.ReadResult.PermissionRequired -> DashboardSnapshot(permissionRequired = true)
        is CallLogReader.ReadResult.Failure -> DashboardSnapshot(errorMessage = result.message)
    }

/** The contact's display name for the number, or null without contacts permission or a match. */
internal fun lookupContactName(context: Context, phoneNumber: String): String? {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        return null
    }
    return try {
        context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.trim()?.takeIf(String::isNotEmpty) else null
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Releases the player held in this state, if any, and resets the playback state holders.
 */
internal fun MutableState<MediaPlayer?>.releasePlayer(
    isPlaying: MutableState<Boolean>,
    currentPositionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
) {
    val mediaPlayer = value
    value = null
    isPlaying.value = false
    currentPositionMs.value = 0L
    durationMs.value = 0L
    try {
        mediaPlayer?.release()
    } catch (_: Exception) {
        // Release is best effort.
    }
}

/**
 * Replaces any player held in this state with a new one for [uri]; playback starts once it is
 * prepared and the player is released when it completes or fails.
 */
private fun MutableState<MediaPlayer?>.startPlayer(
    context: Context,
    uri: Uri,
    isPlaying: MutableState<Boolean>,
    currentPositionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
) {
    releasePlayer(isPlaying, currentPositionMs, durationMs)
    val mediaPlayer = MediaPlayer()
    value = mediaPlayer
    try {
        mediaPlayer.setDataSource(context.applicationContext, uri)
        // Each listener acts only while its player is still the current one.
        mediaPlayer.setOnPreparedListener { prepared ->
            if (value !== prepared) return@setOnPreparedListener
            durationMs.value = prepared.duration.toLong()
            prepared.start()
            isPlaying.value = true
        }
        mediaPlayer.setOnCompletionListener { completed ->
            if (value === completed) releasePlayer(isPlaying, currentPositionMs, durationMs)
        }
        mediaPlayer.setOnErrorListener { failed, _, _ ->
            if (value === failed) {
                releasePlayer(isPlaying, currentPositionMs, durationMs)
                context.toast("Unable to play this recording.")
            }
            true
        }
        mediaPlayer.prepareAsync()
    } catch (_: Exception) {
        releasePlayer(isPlaying, currentPositionMs, durationMs)
        context.toast("Unable to open this recording.")
    }
}

/**
 * Copies the recording into the shared Downloads collection under its own name and returns the
 * new item's URI, or null when the copy fails. Needs Android 10, where Downloads takes files
 * without a storage permission; earlier versions get null.
 */
internal fun saveRecordingDirectlyToDownloads(
    context: Context,
    recording: RecordingFolderScanner.RecordingFile,
): Uri? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, recording.displayName)
        put(MediaStore.Downloads.MIME_TYPE, recording.mimeType ?: "audio/*")
        put(MediaStore.Downloads.IS_PENDING, 1)
    }
    val target = try {
        resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
    } catch (_: Exception) {
        null
    } ?: return null
    return try {
        val input = resolver.openInputStream(recording.uri) ?: throw IllegalStateException("Recording is unreadable.")
        input.use { source ->
            val output = resolver.openOutputStream(target) ?: throw IllegalStateException("Download is unwritable.")
            output.use { source.copyTo(it) }
        }
        // Clearing the pending flag publishes the finished file to other apps.
        resolver.update(target, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        target
    } catch (_: Exception) {
        // A half-written item is removed rather than left pending in Downloads.
        try {
            resolver.delete(target, null, null)
        } catch (_: Exception) {
        }
        null
    }
}

internal fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

private fun Context.startOrToast(intent: Intent, unavailableMessage: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK keeps the start working from a non-Activity context.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        toast(unavailableMessage)
    }
}

/**
 * Medium date and short time, in the device's locale and zone, as on the recording setup screen.
 */
private fun formatCallTime(timestampMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(timestampMillis))

/** 65,000 ms gives "1:05". */
private fun formatPlaybackTime(millis: Long): String {
    val seconds = millis.coerceAtLeast(0L) / 1_000L
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
