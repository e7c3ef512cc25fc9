package com.weltetec.calltracking.compliance

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.CallLog

import androidx.core.app.ServiceCompat

import com.weltetec.calltracking.recording.RecordingAutoSyncScheduler
import com.weltetec.calltracking.sync.CallLogSyncScheduler

/**
 * The monitoring service [MonitoringServiceController] starts. It runs in the
 * foreground under the controller's status notification, watches the business
 * SIM with [SimChangeWatcher] while it lives, and starts the call sync and the
 * recording sync whenever the call log changes.
 */
class MonitoringForegroundService : Service() {

    private var simChangeWatcher: SimChangeWatcher? = null
    private var callLogObserver: ContentObserver? = null

    override fun onCreate() {
        super.onCreate()
        // Started here and stopped in onDestroy, so the watcher lives exactly as long as the
        // service.
        simChangeWatcher = SimChangeWatcher(this).also { it.start() }
        // The handler puts onChange on the main thread; it only enqueues work.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // One call-log change can fire onChange several times. Each time it enqueues both
                // syncs, and the recording scheduler appends rather than replaces.
                CallLogSyncScheduler.scheduleNow(applicationContext)
                RecordingAutoSyncScheduler.scheduleNow(applicationContext)
            }
        }
        try {
            // With descendants on, changes under per-call URIs are reported too.
            contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer)
            // Stored only once registered, so onDestroy never unregisters an observer that was not
            // added.
            callLogObserver = observer
        } catch (_: Exception) {
            // Without call-log access the service still shows its notice and watches the SIM.
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The controller posts the status notification before starting the service; it is posted
        // again here for a restart by the system. The service runs in the foreground under that
        // same notification, and stops when it cannot be shown.
        val notification = if (MonitoringServiceController.startIfPermissionsGranted(this)) {
            // Looks up the status notification by its ID. startForeground reuses that ID, so no
            // second notification appears.
            getSystemService(NotificationManager::class.java)?.activeNotifications
                ?.firstOrNull { it.id == MonitoringServiceController.NOTIFICATION_ID }
                ?.notification
        } else {
            null
        }
        // START_NOT_STICKY keeps the system from recreating a service that has no notification to
        // run under.
        if (notification == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        return try {
            // This can throw when the platform refuses a foreground start; the service then stops
            // rather than keep running without it.
            ServiceCompat.startForeground(
                this,
                MonitoringServiceController.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            // After a kill the system recreates the service with a null intent, and this method
            // checks permissions and the notification again.
            START_STICKY
        } catch (_: Exception) {
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        callLogObserver?.let { observer ->
            try {
                contentResolver.unregisterContentObserver(observer)
            } catch (_: Exception) {
                // Best effort.
            }
        }
        // Cleared even when unregistering threw, so a second onDestroy does not retry.
        callLogObserver = null
        simChangeWatcher?.stop()
        simChangeWatcher = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
