package com.weltetec.calltracking.calllog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.weltetec.calltracking.sync.CallLogSyncScheduler
import com.weltetec.calltracking.sync.CallSyncStateStore
import java.text.DateFormat
import java.util.Date

/**
 * Call sync section: the state the last sync recorded and a button that runs
 * the call sync now. The state is read again whenever the sync work changes.
 */
@Composable
fun CallLogSyncSection() {
    // Uses the application context so WorkManager and the store hold no reference to the
    // activity.
    val context = LocalContext.current.applicationContext
    // Remembered so recomposition keeps one flow; a new flow each time would restart the
    // collection and briefly show the empty initial list.
    val workFlow = remember {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(CallLogSyncScheduler.UNIQUE_WORK_NAME)
    }
    // Starts empty until WorkManager emits, so the first frame treats the sync as not running.
    val workInfos by workFlow.collectAsState(initial = emptyList())
    // Keyed on the work list, so the store is read again each time the work changes state, for
    // example when a run finishes and has recorded its result.
    val snapshot = remember(workInfos) { CallSyncStateStore.load(context) }
    // Only RUNNING disables the button; work that is merely enqueued leaves it enabled.
    val isRunning = workInfos.any { it.state == WorkInfo.State.RUNNING }
    // Any recorded status other than the two healthy ones counts as a failure; null (never synced)
    // does not.
    val failed = snapshot.status != null &&
        snapshot.status != CallSyncStateStore.Status.UP_TO_DATE &&
        snapshot.status != CallSyncStateStore.Status.CATCHING_UP

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Call sync",
            color = Color(0xFF102A43),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "Business-SIM calls are sent to your organization's dashboard when the call log changes.",
            color = Color(0xFF64748B),
            fontSize = 13.sp,
            lineHeight = 19.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Red only for a failure; "Not synced yet" shows in green.
        Text(
            text = "Status: ${statusLabel(snapshot.status)}",
            color = if (failed) Color(0xFFB42318) else Color(0xFF14725F),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )

        // The message is shown only beside a failure; the healthy statuses record none.
        snapshot.statusMessage?.takeIf { failed }?.let { message ->
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = message,
                color = Color(0xFFB42318),
                fontSize = 13.sp
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // A missing count reads "Unknown" rather than 0, so "nothing pending" is not claimed
        // without a record.
        Text(
            text = "Pending calls: ${snapshot.pendingCount?.toString() ?: "Unknown"}",
            color = Color(0xFF475569),
            fontSize = 13.sp
        )

        Spacer(modifier = Modifier.height(3.dp))

        Text(
            text = "Last confirmed: ${snapshot.lastConfirmedAtMillis?.let(::formatSyncTime) ?: "Never"}",
            color = Color(0xFF475569),
            fontSize = 13.sp
        )

        Spacer(modifier = Modifier.height(3.dp))

        // The last failure stays after later successful runs, so it is shown with its time.
        Text(
            text = "Last failure: " + (
                snapshot.lastFailureAtMillis?.let { failedAt ->
                    "${formatSyncTime(failedAt)}, ${snapshot.lastFailureMessage.orEmpty()}"
                } ?: "None"
            ),
            color = Color(0xFF64748B),
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Disabled while a run is in progress; a tap enqueues through the scheduler and returns at
        // once.
        Button(
            onClick = { CallLogSyncScheduler.scheduleNow(context) },
            enabled = !isRunning,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1677C8))
        ) {
            Text(
                text = if (isRunning) "Syncing calls..." else "Sync calls now",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * No else branch, so a new Status constant will not compile until it gets a label here.
 */
private fun statusLabel(status: CallSyncStateStore.Status?): String = when (status) {
    null -> "Not synced yet"
    CallSyncStateStore.Status.UP_TO_DATE -> "Up to date"
    CallSyncStateStore.Status.CATCHING_UP -> "Catching up"
    CallSyncStateStore.Status.RETRYING -> "Retrying"
    CallSyncStateStore.Status.SERVER_REJECTED -> "Rejected by the server"
    CallSyncStateStore.Status.NOT_ENROLLED -> "Device not enrolled"
    CallSyncStateStore.Status.DEVICE_REVOKED -> "Device no longer authorized"
    CallSyncStateStore.Status.TRACKING_NOT_ALLOWED -> "Tracking not enabled"
    CallSyncStateStore.Status.NOTIFICATIONS_BLOCKED -> "Status notification blocked"
    CallSyncStateStore.Status.PERMISSION_REQUIRED -> "Permission required"
    CallSyncStateStore.Status.BUSINESS_SIM_UNAVAILABLE -> "Business SIM unavailable"
    CallSyncStateStore.Status.CALL_LOG_UNREADABLE -> "Call history unreadable"
}

private fun formatSyncTime(timestampMillis: Long): String =
    // Uses the default locale and time zone, with a medium date and a short time.
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(timestampMillis))
