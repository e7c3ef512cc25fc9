package com.weltetec.calltracking.sync

import android.content.Context
import android.content.SharedPreferences
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver

/**
 * A small, device-local record of how the sync pipeline is doing: the confirmed
 * checkpoint per scope, the last observed call-log row id, and the status of the
 * most recent run.
 *
 * [Status] is deliberately blunt: either everything sendable was confirmed, the
 * pipeline is catching up, or it is parked behind a specific condition.
 */
object CallSyncStateStore {
    private const val PREFS_NAME = "weltetec_call_sync_state"
    private const val KEY_SCOPE = "checkpoint_scope"
    private const val KEY_CONFIRMED_THROUGH_ID = "confirmed_through_id"
    private const val KEY_LAST_OBSERVED_MAX_ROW_ID = "last_observed_max_row_id"
    private const val KEY_STATUS = "status"
    private const val KEY_STATUS_MESSAGE = "status_message"
    private const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"
    private const val KEY_LAST_CONFIRMED_AT = "last_confirmed_at"
    private const val KEY_UP_TO_DATE_AT = "up_to_date_at"
    private const val KEY_PENDING_COUNT = "pending_count"
    private const val KEY_LAST_FAILURE_AT = "last_failure_at"
    private const val KEY_LAST_FAILURE_MESSAGE = "last_failure_message"
    private const val KEY_SKIPPED_UNSENDABLE = "skipped_unsendable_total"

    /**
     * Where the pipeline is. [UP_TO_DATE] means every sendable call has been
     * confirmed and [CATCHING_UP] means work is still in progress; every other
     * status is recorded as a failure.
     */
    enum class Status {
        UP_TO_DATE,
        CATCHING_UP,
        RETRYING,
        SERVER_REJECTED,
        NOT_ENROLLED,
        DEVICE_REVOKED,
        TRACKING_NOT_ALLOWED,
        NOTIFICATIONS_BLOCKED,
        PERMISSION_REQUIRED,
        BUSINESS_SIM_UNAVAILABLE,
        CALL_LOG_UNREADABLE,
    }

    data class Snapshot(
        val status: Status?,
        val statusMessage: String?,
        val lastAttemptAtMillis: Long?,
        val lastConfirmedAtMillis: Long?,
        val upToDateAtMillis: Long?,
        /** Calls still waiting to be confirmed, or null when not recorded. */
        val pendingCount: Int?,
        val lastFailureAtMillis: Long?,
        val lastFailureMessage: String?,
        /** Running total of calls skipped as unsendable. */
        val skippedUnsendableTotal: Int,
    )

    /** The checkpoint scope for one identity + start time. A checkpoint stored
     * under a different scope is not used. */
    fun scopeOf(identity: BusinessTelecomIdentityResolver.Identity, trackingStartAtMillis: Long): String =
        "${identity.phoneAccountComponentName}|${identity.phoneAccountId}|$trackingStartAtMillis"

    /** Binds the engine's checkpoint to this store. */
    fun checkpoint(context: Context, scope: String): CallLogSyncEngine.Checkpoint {
        // The application context is held so the returned checkpoint does not keep an Activity
        // alive.
        val appContext = context.applicationContext
        return object : CallLogSyncEngine.Checkpoint {
            override fun load(): Long = confirmedThroughId(appContext, scope)

            override fun advance(throughId: Long) = advanceConfirmedThrough(appContext, scope, throughId)

            override fun reset() = resetConfirmedThrough(appContext, scope)
        }
    }

    @Synchronized
    fun confirmedThroughId(context: Context, scope: String): Long {
        val prefs = preferences(context)
        // A stored checkpoint under a different scope belongs to another account
        // or an older tracking window, so it counts as no checkpoint.
        if (prefs.getString(KEY_SCOPE, null) != scope) return 0L
        // Both keys are written together in one edit, so a matching scope always comes with its
        // own id.
        return prefs.getLong(KEY_CONFIRMED_THROUGH_ID, 0L)
    }

    /**
     * Moves the checkpoint forward only — the compare and the write are one
     * synchronized step, so a concurrent advance cannot push the checkpoint
     * backward.
     */
    @Synchronized
    fun advanceConfirmedThrough(context: Context, scope: String, throughId: Long) {
        // Zero or negative ids never advance a fresh checkpoint, and a repeat of the current id is
        // a no-op. Under a new scope the compare sees 0L, so any positive id replaces the old
        // scope's checkpoint and rebinds it here.
        if (throughId <= confirmedThroughId(context, scope)) return
        preferences(context).edit()
            .putString(KEY_SCOPE, scope)
            .putLong(KEY_CONFIRMED_THROUGH_ID, throughId)
            .commit()
    }

    /**
     * Sets the checkpoint for [scope] back to zero. Written synchronously so a
     * following read sees the reset.
     */
    @Synchronized
    fun resetConfirmedThrough(context: Context, scope: String) {
        preferences(context).edit()
            .putString(KEY_SCOPE, scope)
            .putLong(KEY_CONFIRMED_THROUGH_ID, 0L)
            .commit()
    }

    /**
     * The highest call-log row id saved by [saveObservedMaxRowId], or null if
     * none has been saved yet.
     */
    fun lastObservedMaxRowId(context: Context): Long? {
        val prefs = preferences(context)
        // contains() is checked because getLong cannot tell a stored 0 from a missing key.
        if (!prefs.contains(KEY_LAST_OBSERVED_MAX_ROW_ID)) return null
        return prefs.getLong(KEY_LAST_OBSERVED_MAX_ROW_ID, 0L)
    }

    fun saveObservedMaxRowId(context: Context, maxRowId: Long) {
        // apply() writes asynchronously, so the value is visible in memory at once but may not
        // reach disk if the process dies straight away.
        preferences(context).edit().putLong(KEY_LAST_OBSERVED_MAX_ROW_ID, maxRowId).apply()
    }

    fun recordAttempt(context: Context, nowMillis: Long) {
        preferences(context).edit().putLong(KEY_LAST_ATTEMPT_AT, nowMillis).apply()
    }

    /**
     * Records where the run left off. [pendingCount] is what is still waiting to
     * be confirmed (null clears it); [skippedUnsendable] adds to the running
     * total of calls that could not be uploaded.
     */
    fun recordResult(
        context: Context,
        status: Status,
        message: String?,
        nowMillis: Long,
        confirmedCalls: Int = 0,
        pendingCount: Int? = null,
        skippedUnsendable: Int = 0,
    ) {
        val prefs = preferences(context)
        prefs.edit().apply {
            putString(KEY_STATUS, status.name)
            // Messages are capped at 300 characters to keep the preferences file small; a null
            // message clears the old one instead of leaving a stale explanation beside a new
            // status.
            if (message == null) remove(KEY_STATUS_MESSAGE) else putString(KEY_STATUS_MESSAGE, message.take(300))
            if (confirmedCalls > 0) putLong(KEY_LAST_CONFIRMED_AT, nowMillis)
            if (status == Status.UP_TO_DATE) putLong(KEY_UP_TO_DATE_AT, nowMillis)
            if (pendingCount == null) remove(KEY_PENDING_COUNT) else putInt(KEY_PENDING_COUNT, pendingCount)
            // Only the two healthy statuses skip this, so the last failure time and message
            // survive later successful runs and still show what last went wrong.
            if (status != Status.UP_TO_DATE && status != Status.CATCHING_UP) {
                putLong(KEY_LAST_FAILURE_AT, nowMillis)
                // With no message, the status name stands in, so a failure always has some text.
                putString(KEY_LAST_FAILURE_MESSAGE, (message ?: status.name).take(300))
            }
            // The read and the write are not synchronized together, so two concurrent calls can
            // both read the same old total and one increment is lost. For example, a total of 5
            // with adds of 2 and 3 can end at 7 or 8 instead of 10.
            if (skippedUnsendable > 0) {
                putInt(
                    KEY_SKIPPED_UNSENDABLE,
                    prefs.getInt(KEY_SKIPPED_UNSENDABLE, 0) + skippedUnsendable,
                )
            }
        }.apply()
    }

    fun load(context: Context): Snapshot {
        val prefs = preferences(context)
        // An unknown stored name, such as one whose enum constant has been renamed, loads as a
        // null status instead of throwing from valueOf.
        val status = prefs.getString(KEY_STATUS, null)?.let { name -> Status.entries.firstOrNull { it.name == name } }
        return Snapshot(
            status = status,
            statusMessage = prefs.getString(KEY_STATUS_MESSAGE, null),
            lastAttemptAtMillis = prefs.optLong(KEY_LAST_ATTEMPT_AT),
            lastConfirmedAtMillis = prefs.optLong(KEY_LAST_CONFIRMED_AT),
            upToDateAtMillis = prefs.optLong(KEY_UP_TO_DATE_AT),
            pendingCount = if (prefs.contains(KEY_PENDING_COUNT)) prefs.getInt(KEY_PENDING_COUNT, 0) else null,
            lastFailureAtMillis = prefs.optLong(KEY_LAST_FAILURE_AT),
            lastFailureMessage = prefs.getString(KEY_LAST_FAILURE_MESSAGE, null),
            skippedUnsendableTotal = prefs.getInt(KEY_SKIPPED_UNSENDABLE, 0),
        )
    }

    /**
     * Returns null for an absent key, so a timestamp that was never recorded is not reported as
     * epoch 0.
     */
    private fun SharedPreferences.optLong(key: String): Long? =
        if (contains(key)) getLong(key, 0L) else null

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
