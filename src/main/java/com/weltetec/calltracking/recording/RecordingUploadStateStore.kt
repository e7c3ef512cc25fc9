package com.weltetec.calltracking.recording

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.security.MessageDigest

object RecordingUploadStateStore {
    private const val PREFS_NAME = "weltetec_recording_upload_state"
    private const val KEY_PREFIX = "uploaded_"
    private const val REJECTED_PREFIX = "rejected_"
    private const val RESYNC_DUPLICATE_PREFIX = "resync_duplicate_"
    private const val CALL_PREFIX = "call_has_recording_"

    fun isUploaded(context: Context, sourceCallLogId: Long, startedAtMillis: Long, recordingUri: Uri): Boolean {
        // Non-positive ids or start times are never reported as uploaded, and markUploaded ignores
        // them too.
        if (sourceCallLogId <= 0L || startedAtMillis <= 0L) return false
        return preferences(context).getBoolean(uploadKey(sourceCallLogId, startedAtMillis, recordingUri), false)
    }

    fun markUploaded(context: Context, sourceCallLogId: Long, startedAtMillis: Long, recordingUri: Uri) {
        if (sourceCallLogId <= 0L || startedAtMillis <= 0L) return
        preferences(context).edit()
            .putBoolean(uploadKey(sourceCallLogId, startedAtMillis, recordingUri), true)
            // Also mark the call itself uploaded, so it can be checked without enumerating
            // individual upload keys.
            .putBoolean(callKey(sourceCallLogId, startedAtMillis), true)
            .apply()
    }

    /** True once any recording for this call (by its natural key) has been marked uploaded. */
    fun callHasUploadedRecording(context: Context, sourceCallLogId: Long, startedAtMillis: Long): Boolean =
        preferences(context).getBoolean(callKey(sourceCallLogId, startedAtMillis), false)

    /**
     * This prefix does not start with KEY_PREFIX, so call markers are not counted by hasAnyUpload.
     */
    private fun callKey(sourceCallLogId: Long, startedAtMillis: Long): String =
        "$CALL_PREFIX${sourceCallLogId}_$startedAtMillis"

    /**
     * Persist that the CRM permanently rejected this recording, so we don't re-attempt it for a
     * day. Keyed the same way as [isUploaded].
     */
    fun markRejected(context: Context, sourceCallLogId: Long, startedAtMillis: Long, recordingUri: Uri, nowMillis: Long) {
        // Unlike markUploaded, this does not skip non-positive ids. The key is REJECTED_PREFIX
        // plus the upload key, so it never starts with KEY_PREFIX and does not count in
        // hasAnyUpload.
        preferences(context).edit()
            .putLong(REJECTED_PREFIX + uploadKey(sourceCallLogId, startedAtMillis, recordingUri), nowMillis)
            .apply()
    }

    /** Epoch-millis of the most recent permanent rejection, or null if it was never rejected. */
    fun rejectedAtMillis(context: Context, sourceCallLogId: Long, startedAtMillis: Long, recordingUri: Uri): Long? {
        val key = REJECTED_PREFIX + uploadKey(sourceCallLogId, startedAtMillis, recordingUri)
        val prefs = preferences(context)
        // contains() separates a missing entry (null) from a stored timestamp of 0.
        return if (prefs.contains(key)) prefs.getLong(key, 0L) else null
    }

    /**
     * Record when this recording request was reported as a resync duplicate. Keyed by the
     * request's public id.
     */
    fun markResyncDuplicate(context: Context, requestPublicId: String, nowMillis: Long) {
        preferences(context).edit()
            .putLong(RESYNC_DUPLICATE_PREFIX + requestPublicId, nowMillis)
            .apply()
    }

    /** Epoch-millis of the last resync-duplicate result for this request, or null. */
    fun resyncDuplicateAtMillis(context: Context, requestPublicId: String): Long? {
        val key = RESYNC_DUPLICATE_PREFIX + requestPublicId
        val prefs = preferences(context)
        // A later call to markResyncDuplicate for the same id overwrites the earlier timestamp.
        return if (prefs.contains(key)) prefs.getLong(key, 0L) else null
    }

    /** True when at least one recording upload has been recorded on this device. */
    fun hasAnyUpload(context: Context): Boolean =
        preferences(context).all.keys.any { it.startsWith(KEY_PREFIX) }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Hashing makes the key a fixed 64 hex characters however long the URI is; the URI is part of
     * the input, so each recording of a call gets its own key.
     */
    private fun uploadKey(sourceCallLogId: Long, startedAtMillis: Long, recordingUri: Uri): String {
        val rawKey = "$sourceCallLogId|$startedAtMillis|${recordingUri}"
        val digest = MessageDigest.getInstance("SHA-256").digest(rawKey.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return KEY_PREFIX + hex
    }
}
