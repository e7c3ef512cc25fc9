/*
 * Posts and removes one alert notification about the business SIM under a fixed id, with a
 * preference flag recording whether it was posted. show builds the text from the Reason, makes
 * sure the channel exists and posts a notification whose tap opens MainActivity. clear cancels it
 * only when the flag says an alert was posted, then resets the flag. Both methods swallow every
 * exception.
 */
package com.weltetec.calltracking.compliance

import android.Manifest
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

import com.weltetec.calltracking.MainActivity
import com.weltetec.calltracking.R

/**
 * Notification shown when the registered business SIM has changed or is missing.
 */
object BusinessSimAlert {
    private const val PREFS_NAME = "weltetec_business_sim_alert"
    /**
     * Lets clear skip the cancel call when show never posted anything.
     */
    private const val KEY_SHOWN = "shown"

    private const val CHANNEL_ID = "weltetec_call_tracking_alerts"
    private const val CHANNEL_NAME = "Call Tracking Alerts"
    /**
     * With a fixed id, a later show replaces the earlier alert instead of adding another. For
     * example, SIM_MISSING after SIM_CHANGED leaves only the newer text.
     */
    private const val NOTIFICATION_ID = 41003

    enum class Reason { SIM_CHANGED, SIM_MISSING }

    fun show(context: Context, reason: Reason) {
        val appContext = context.applicationContext
        try {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // On API 33+ without notification permission, nothing is posted and the shown flag
            // keeps its old value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            createChannel(appContext)
            val text = when (reason) {
                Reason.SIM_CHANGED -> "The business SIM in this phone is different from the one registered. Call and recording sync is paused. Open the app to verify it."
                Reason.SIM_MISSING -> "The registered business SIM was not detected. Call and recording sync is paused until it is back."
            }
            val openIntent = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every show reuses one PendingIntent.
            // An explicit mutability flag is required from API 31.
            val pendingIntent = PendingIntent.getActivity(
                appContext,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // setOnlyAlertOnce makes repeated posts under this id update silently, and turning off
            // auto-cancel keeps the alert visible after a tap.
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_call_tracking)
                .setContentTitle("Business SIM needs attention")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .build()
            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
            // The flag is written only after notify returns, so an exception leaves it unchanged.
            prefs.edit().putBoolean(KEY_SHOWN, true).apply()
        } catch (_: Exception) {
            // Best effort.
        }
    }

    fun clear(context: Context) {
        val appContext = context.applicationContext
        try {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(KEY_SHOWN, false)) return
            NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
            prefs.edit().putBoolean(KEY_SHOWN, false).apply()
        } catch (_: Exception) {
        }
    }

    private fun createChannel(context: Context) {
        // Creating an existing channel again does not reset the importance the user chose for it.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Tells you when the registered business SIM needs attention."
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }
}
