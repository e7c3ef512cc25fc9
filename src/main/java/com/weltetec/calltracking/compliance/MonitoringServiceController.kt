/*
 * Controls the ongoing status notification and the monitoring foreground service that depends on
 * it. startForegroundMonitoringIfAllowed checks for a stored device credential, a locally verified
 * telecom binding and a recorded tracking start time. It then calls startIfPermissionsGranted to
 * post the status notification, and only after that starts the service; stop undoes both steps.
 * syncForegroundInfo gives background work its own notification, with a separate id on the same
 * channel.
 */
package com.weltetec.calltracking.compliance

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo

import com.weltetec.calltracking.MainActivity
import com.weltetec.calltracking.R
import com.weltetec.calltracking.calllog.TrackingEligibilityStore
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator

object MonitoringServiceController {
    private const val CHANNEL_ID = "weltetec_call_tracking_active"
    private const val CHANNEL_NAME = "Call Tracking Status"
    /**
     * internal visibility lets other code in the module refer to the same status notification id.
     */
    internal const val NOTIFICATION_ID = 41001
    private const val SYNC_NOTIFICATION_ID = 41002

    /**
     * On API 33+ notification permission is also required; below that, three permissions are
     * enough. Any denial returns false.
     */
    fun requiredPermissionsGranted(context: Context): Boolean = buildList {
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_PHONE_NUMBERS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Posts the ongoing status notification when the required permissions are granted
     * and the status notification is not blocked.
     */
    fun startIfPermissionsGranted(context: Context): Boolean {
        val appContext = context.applicationContext
        // The permission check runs before the try, so missing permissions return false without
        // creating the channel.
        if (!requiredPermissionsGranted(appContext)) return false
        return try {
            createNotificationChannel(appContext)
            // The channel is created first so the blocked check can find it.
            if (isStatusNotificationBlocked(appContext)) return false
            val openApp = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val contentIntent = PendingIntent.getActivity(
                appContext, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // PUBLIC visibility shows the full content on a secure lock screen.
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_call_tracking)
                .setContentTitle("Corvanta Call Tracking Pro is active")
                .setContentText("Business call tracking and synchronization are active.")
                .setStyle(NotificationCompat.BigTextStyle().bigText(
                    "Business call activity may be synchronized with your organization's secured Corvanta dashboard."
                ))
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * True when notifications are disabled for the app or the status channel is blocked.
     */
    fun isStatusNotificationBlocked(context: Context): Boolean {
        // A missing NotificationManager counts as blocked, so callers do not start.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return true
        if (!manager.areNotificationsEnabled()) return true
        // A channel that does not exist yet counts as not blocked. Only IMPORTANCE_NONE blocks; a
        // channel lowered to minimum importance still passes.
        val channel = manager.getNotificationChannel(CHANNEL_ID) ?: return false
        return channel.importance == NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Creates the channel itself, so it works even when no status notification has been posted
     * yet.
     */
    fun syncForegroundInfo(context: Context): ForegroundInfo {
        val appContext = context.applicationContext
        createNotificationChannel(appContext)
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_call_tracking)
            .setContentTitle("Syncing business call activity")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // A separate id keeps the sync notification from replacing or cancelling the status
        // notification under NOTIFICATION_ID.
        return ForegroundInfo(SYNC_NOTIFICATION_ID, notification)
    }

    /**
     * Starts the foreground service only when the device is registered, its binding verifies,
     * tracking is eligible and the status notification could be posted.
     */
    fun startForegroundMonitoringIfAllowed(context: Context): Boolean {
        val appContext = context.applicationContext
        // Any exception from the stores or the binding check counts as not allowed.
        try {
            // A stored device credential and a locally verified telecom binding are both required.
            if (DeviceCredentialStore.load(appContext) == null) return false
            if (!BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(appContext)) {
                return false
            }
            // Tracking must have a recorded start time.
            if (TrackingEligibilityStore.load(appContext) == null) return false
        } catch (_: Exception) {
            return false
        }

        // The status notification must be posted before the service starts. A blocked channel or a
        // missing permission stops here, with nothing started.
        if (!startIfPermissionsGranted(appContext)) return false
        return try {
            val intent = Intent(appContext, MonitoringForegroundService::class.java)
            // From API 26 this needs the service to call startForeground soon after. A failure
            // here removes the status notification again and returns false.
            ContextCompat.startForegroundService(appContext, intent)
            true
        } catch (_: Exception) {
            // runCatching keeps a failed cancel from escaping this catch, so the method still
            // returns false.
            runCatching { NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID) }
            false
        }
    }

    fun stop(context: Context) {
        val appContext = context.applicationContext
        // The two steps are in separate try blocks, so a failed cancel still lets stopService run.
        try {
            NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
        } catch (_: Exception) {
            // Best effort.
        }
        try {
            appContext.stopService(Intent(appContext, MonitoringForegroundService::class.java))
        } catch (_: Exception) {
            // Best effort.
        }
    }

    private fun createNotificationChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW keeps the status notification silent. Because creating the channel again
        // keeps any importance the user changed, isStatusNotificationBlocked reads the user's
        // setting.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when authorized Corvanta business call tracking is active."
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }
}
