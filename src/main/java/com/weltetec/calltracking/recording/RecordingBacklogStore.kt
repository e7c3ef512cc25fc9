package com.weltetec.calltracking.recording

import android.content.Context
import android.content.SharedPreferences

import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver

/**
 * Device-local summary of the background reconciliation backlog, kept in
 * shared preferences: the reconciler's resolved-through cursor per scope,
 * the last run's outcome and pending count, and lifetime totals.
 */
object RecordingBacklogStore {
  /**
   * Null fields separate "never recorded" from a stored zero or false.
   */
  data class Snapshot(
    /** Pending count stored by the last run (null when none was stored). */
    val pendingCalls: Int?,
    /** True when the last run's outcome was [RecordingBacklogEngine.Outcome.CAUGHT_UP]. */
    val caughtUp: Boolean,
    /** What the last run was waiting on (null until a run has been recorded). */
    val waiting: RecordingBacklogEngine.Waiting?,
    /** When the last run was recorded (null if it never has). */
    val lastRunAtMillis: Long?,
    /** Recordings queued for upload, summed over runs in the current scope. */
    val uploadedTotal: Int,
    /** Calls found without a recording, summed over runs in the current scope. */
    val noRecordingTotal: Int,
    /** Calls without a confident match, summed over runs in the current scope. */
    val uncertainTotal: Int,
    /** Calls rejected, summed over runs in the current scope. */
    val rejectedTotal: Int,
  )

  /** Scope key tying the cursor to one phone account and tracking start. */
  fun scopeOf(
    identity: BusinessTelecomIdentityResolver.Identity,
    trackingStartAtMillis: Long,
  ): String =
    "${identity.phoneAccountComponentName}|${identity.phoneAccountId}|$trackingStartAtMillis"

  /** The reconciler's persisted [RecordingBacklogEngine.Cursor] for [scope]. */
  fun cursor(
    context: Context,
    scope: String,
  ): RecordingBacklogEngine.Cursor {
    val applicationContext = context.applicationContext
    return object : RecordingBacklogEngine.Cursor {
      override fun load(): Long =
        resolvedThroughId(applicationContext, scope)

      /**
       * The scope is fixed when the cursor is made, so advancing under a changed scope resets the
       * totals.
       */
      override fun advance(throughId: Long) {
        advanceResolvedThrough(applicationContext, scope, throughId)
      }
    }
  }

  @Synchronized
  fun resolvedThroughId(
    context: Context,
    scope: String,
  ): Long {
    val preferences = preferences(context)
    // A cursor stored for another scope counts as nothing resolved, so a changed phone account or
    // tracking start begins again from zero.
    if (preferences.getString(KEY_SCOPE, null) != scope) return 0L
    return preferences.getLong(KEY_CURSOR, 0L)
  }

  @Synchronized
  private fun advanceResolvedThrough(
    context: Context,
    scope: String,
    throughId: Long,
  ) {
    val preferences = preferences(context)
    val sameScope = preferences.getString(KEY_SCOPE, null) == scope
    val previous = if (sameScope) preferences.getLong(KEY_CURSOR, 0L) else 0L
    // An equal or older id is ignored, and so is zero or a negative id in a fresh scope, so the
    // cursor never moves back.
    if (throughId <= previous) return

    // The cursor only moves forward; a new scope also resets the totals.
    val editor = preferences.edit()
      .putString(KEY_SCOPE, scope)
      .putLong(KEY_CURSOR, throughId)

    // The totals belong to the old scope; removing them makes the next recordRun count from zero.
    if (!sameScope) {
      editor
        .remove(KEY_UPLOADED)
        .remove(KEY_NO_RECORDING)
        .remove(KEY_UNCERTAIN)
        .remove(KEY_REJECTED)
    }
    // Written synchronously so a load that runs right after this never sees an older cursor than
    // the one just advanced.
    editor.commit()
  }

  /**
   * Persists the run summary and adds its counts to the totals. A null
   * [pendingCalls] erases the stored pending count.
   */
  fun recordRun(
    context: Context,
    result: RecordingBacklogEngine.RunResult,
    pendingCalls: Int?,
    nowMillis: Long,
  ) {
    val preferences = preferences(context)
    // Totals are read and rewritten in one editor but without a lock, so two recordRun calls at
    // once can lose one run's counts.
    val editor = preferences.edit()
      .putLong(KEY_LAST_RUN_AT, nowMillis)
      .putBoolean(KEY_CAUGHT_UP, result.outcome == RecordingBacklogEngine.Outcome.CAUGHT_UP)
      .putString(KEY_WAITING, result.waiting.name)
      .putInt(KEY_UPLOADED, preferences.getInt(KEY_UPLOADED, 0) + result.uploaded)
      .putInt(KEY_NO_RECORDING, preferences.getInt(KEY_NO_RECORDING, 0) + result.noRecording)
      .putInt(KEY_UNCERTAIN, preferences.getInt(KEY_UNCERTAIN, 0) + result.uncertain)
      .putInt(KEY_REJECTED, preferences.getInt(KEY_REJECTED, 0) + result.rejected)
    // Null removes the key, so load reports null rather than a stale count.
    if (pendingCalls == null) editor.remove(KEY_PENDING) else editor.putInt(KEY_PENDING, pendingCalls)
    // Written asynchronously, so a load that runs right after still sees the value through the
    // in-memory preferences.
    editor.apply()
  }

  fun load(context: Context): Snapshot {
    val preferences = preferences(context)
    // A stored waiting name that no longer matches any Waiting value loads as null instead of
    // throwing.
    return Snapshot(
      pendingCalls = if (preferences.contains(KEY_PENDING)) preferences.getInt(KEY_PENDING, 0) else null,
      caughtUp = preferences.getBoolean(KEY_CAUGHT_UP, false),
      waiting = preferences.getString(KEY_WAITING, null)?.let { name ->
        RecordingBacklogEngine.Waiting.values().firstOrNull { it.name == name }
      },
      lastRunAtMillis = if (preferences.contains(KEY_LAST_RUN_AT)) {
        preferences.getLong(KEY_LAST_RUN_AT, 0L)
      } else {
        null
      },
      uploadedTotal = preferences.getInt(KEY_UPLOADED, 0),
      noRecordingTotal = preferences.getInt(KEY_NO_RECORDING, 0),
      uncertainTotal = preferences.getInt(KEY_UNCERTAIN, 0),
      rejectedTotal = preferences.getInt(KEY_REJECTED, 0),
    )
  }

  private fun preferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("weltetec_recording_backlog", Context.MODE_PRIVATE)

  private const val KEY_SCOPE = "scope"
  private const val KEY_CURSOR = "resolved_through_id"

  private const val KEY_PENDING = "pending_calls"
  private const val KEY_CAUGHT_UP = "caught_up"
  private const val KEY_WAITING = "waiting"
  private const val KEY_LAST_RUN_AT = "last_run_at"
  private const val KEY_UPLOADED = "uploaded_total"
  private const val KEY_NO_RECORDING = "no_recording_total"
  private const val KEY_UNCERTAIN = "uncertain_total"
  private const val KEY_REJECTED = "rejected_total"
}
