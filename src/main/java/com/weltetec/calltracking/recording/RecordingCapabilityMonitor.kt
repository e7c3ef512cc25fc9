package com.weltetec.calltracking.recording

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.weltetec.calltracking.MainActivity
import com.weltetec.calltracking.R

/**
 * Derives the recording-capability state from the default dialer package,
 * whether an upload was ever confirmed and the stored
 * answered-without-recording count, and owns the matching alert
 * notification. Failures fall back to the expected state.
 */
object RecordingCapabilityMonitor {
  /** The Terms of Service page, linked from the alert. */
  const val TERMS_URL = "https://call.example/terms-of-service"

  /**
   * Any failure reading the dialer package, a missing TelecomManager included, yields null and
   * leaves classify to decide.
   */
  fun defaultDialerPackage(context: Context): String? = try {
    context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
  } catch (e: Exception) {
    null
  }

  /** Current state from the stored and freshly read inputs. */
  fun current(context: Context): RecordingCapability.State {
    val applicationContext = context.applicationContext
    return RecordingCapability.classify(
      defaultDialerPackage = defaultDialerPackage(applicationContext),
      hasEverUploaded = RecordingSyncDiagnosticsStore
        .lastUploadConfirmedAtMillis(applicationContext) != null,
      answeredWithoutRecordingCount = preferences(applicationContext)
        .getInt(KEY_ANSWERED_WITHOUT_RECORDING, 0),
    )
  }

  /**
   * Stores the answered-without-recording count when one is given, then
   * posts or retires the alert and returns the current state.
   */
  fun update(
    context: Context,
    answeredCallsWithoutRecording: Int? = null,
  ): RecordingCapability.State {
    val applicationContext = context.applicationContext
    // Any failure in storing, classifying or notifying returns EXPECTED, so a caller never sees an
    // exception and no alert shows.
    return try {
      // With no count given, the count stored before is kept, so a plain refresh does not reset
      // it.
      if (answeredCallsWithoutRecording != null) {
        preferences(applicationContext).edit()
          .putInt(KEY_ANSWERED_WITHOUT_RECORDING, answeredCallsWithoutRecording)
          .apply()
      }
      val state = current(applicationContext)
      refreshNotification(applicationContext, state)
      state
    } catch (error: Exception) {
      RecordingCapability.State.EXPECTED
    }
  }

  /** Intent opening the Terms of Service in a browser. */
  fun termsIntent(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL))

  /**
   * One notification per transition into an attention state, cancelled once
   * the state no longer needs attention. Skipped when notification
   * permission is not granted.
   */
  private fun refreshNotification(
    context: Context,
    state: RecordingCapability.State,
  ) {
    val preferences = preferences(context)
    val stored = preferences.getString(KEY_NOTIFIED_STATE, null)
    // Leaving an attention state cancels the alert and clears the marker, so a later return to the
    // same state notifies again.
    if (!RecordingCapability.needsAttention(state)) {
      if (stored != null) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        preferences.edit().remove(KEY_NOTIFIED_STATE).apply()
      }
      return
    }
    // The marker holds the last state notified, so each attention state posts at most once until
    // it clears or changes.
    if (stored == state.name) return // already told the user about this state

    // When permission is missing, no marker is stored, so the alert is retried on the next update
    // once permission is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) return

    // Creating a channel that already exists is harmless, so it is done before every post.
    createChannel(context)
    val text = RecordingCapability.alertText(state)
    val openApp = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Request codes differ, the app intent using NOTIFICATION_ID and the terms intent
    // NOTIFICATION_ID + 1, so the two PendingIntents never replace each other.
    val contentIntent = PendingIntent.getActivity(
      context, NOTIFICATION_ID, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val termsIntent = PendingIntent.getActivity(
      context,
      NOTIFICATION_ID + 1,
      termsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_call_tracking)
      .setContentTitle(RecordingCapability.alertTitle(state))
      .setContentText(RecordingCapability.summary(state))
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(contentIntent)
      .addAction(
        0,
        "Terms & Conditions",
        termsIntent,
      )
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
    // The same id is used every time, so a new state replaces the old alert instead of adding
    // another.
    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    // Stored only after notify returns, so a failed post is retried on the next update.
    preferences.edit().putString(KEY_NOTIFIED_STATE, state.name).apply()
  }

  private fun preferences(context: Context) =
    context.getSharedPreferences("weltetec_recording_capability", Context.MODE_PRIVATE)

  private fun createChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "Tells you when the business SIM or call recordings need attention."
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }

  private const val CHANNEL_ID = "weltetec_call_tracking_alerts"
  private const val CHANNEL_NAME = "Call Tracking Alerts"
  private const val NOTIFICATION_ID = 41004
  private const val KEY_NOTIFIED_STATE = "notified_state"
  private const val KEY_ANSWERED_WITHOUT_RECORDING = "answered_without_recording"
}
