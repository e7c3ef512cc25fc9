/*
 * Keeps one snapshot of the latest recording folder sync in private SharedPreferences, along with
 * the time of the last run that uploaded anything. Callers report each run through recordOutcome,
 * which trims the sample names and the failure text, turns the snapshot into JSON with encode and
 * stores it; load reads it back through decode. Every recordOutcome call replaces the previous
 * snapshot, but the upload timestamp is only rewritten by runs that uploaded at least one file.
 * Every read and write goes through the application context, so any Context may be passed in.
 */
package com.weltetec.calltracking.recording

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Small "why didn't my recording upload?" breakdown from the latest folder sync attempt.
 */
object RecordingSyncDiagnosticsStore {

    private const val PREFS_NAME = "weltetec_recording_diagnostics"
    private const val PREF_LAST_RUN = "last_run_json"
    /**
     * Kept under its own key so that it survives later runs that upload nothing, which replace
     * only the snapshot.
     */
    private const val PREF_LAST_UPLOAD_CONFIRMED_AT = "last_upload_confirmed_at"

    /**
     * Caps the stored sample names; unmatchedCount still holds the full count.
     */
    private const val MAX_SAMPLE_NAMES = 10

    /**
     * Stored by constant name, so renaming or removing a constant makes older saved snapshots fail
     * to decode, and load then returns null.
     */
    enum class Outcome {
        SUCCESS,
        TELECOM_NOT_VERIFIED,
        NO_CREDENTIALS,
        PROFILE_UNAUTHENTICATED,
        PROFILE_FETCH_FAILED,
        TRACKING_NOT_ALLOWED,
        MONITORING_PERMISSION_MISSING,
        NO_FOLDER_SELECTED,
        FOLDER_ACCESS_LOST,
        SCAN_FAILED,
        MEDIA_AUDIO_PERMISSION_REQUIRED,
        NO_RECORDINGS_FOUND,
        NO_CALLS_FOUND,
        STORAGE_BLOCKED,
        UPLOADS_RATE_LIMITED
    }

    /**
     * All counts default to zero, and decode falls back to this all-zero summary when the JSON has
     * no resync object.
     */
    data class ResyncSummary(
        val requested: Int = 0,
        val uploaded: Int = 0,
        val reportedNotFound: Int = 0,
        val waitingForRecording: Int = 0,
        val uncertainMatch: Int = 0,
        val notOnBusinessSim: Int = 0,
        val searchIncomplete: Int = 0,
        val serverHasRecording: Int = 0,
        val failed: Int = 0
    )

    /**
     * One stored sync attempt, as returned by load.
     */
    data class SyncDiagnostics(
        val ranAtMillis: Long,
        val outcome: Outcome,
        val recordingsFound: Int,
        val callsConsidered: Int,
        val uploadedThisRun: Int,
        val deferredMediumConfidence: Int,
        val unmatchedCount: Int,
        val unmatchedSampleNames: List<String>,
        val retryScheduled: Boolean = false,
        val awaitingRecording: Boolean = false,
        val lastUploadFailure: String? = null,
        val resync: ResyncSummary = ResyncSummary()
    )

    /**
     * unmatchedCount defaults to the size of the untrimmed list, so passing 25 names stores a
     * count of 25 but keeps only the first 10 names.
     */
    fun recordOutcome(
        context: Context,
        outcome: Outcome,
        recordingsFound: Int = 0,
        callsConsidered: Int = 0,
        uploadedThisRun: Int = 0,
        deferredMediumConfidence: Int = 0,
        unmatchedSampleNames: List<String> = emptyList(),
        unmatchedCount: Int = unmatchedSampleNames.size,
        retryScheduled: Boolean = false,
        awaitingRecording: Boolean = false,
        lastUploadFailure: String? = null,
        resync: ResyncSummary = ResyncSummary()
    ) {
        /**
         * The timestamp is taken here, so ranAtMillis is when the result was recorded, not when
         * the sync started. lastUploadFailure is cut to 300 characters.
         */
        val diagnostics = SyncDiagnostics(
            ranAtMillis = System.currentTimeMillis(),
            outcome = outcome,
            recordingsFound = recordingsFound,
            callsConsidered = callsConsidered,
            uploadedThisRun = uploadedThisRun,
            deferredMediumConfidence = deferredMediumConfidence,
            unmatchedCount = unmatchedCount,
            unmatchedSampleNames = unmatchedSampleNames.take(MAX_SAMPLE_NAMES),
            retryScheduled = retryScheduled,
            awaitingRecording = awaitingRecording,
            lastUploadFailure = lastUploadFailure?.take(300),
            resync = resync
        )
        /**
         * Both keys go into a single editor, so they are written together; apply writes
         * asynchronously, so load may not see the snapshot from disk right away.
         */
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_RUN, encode(diagnostics))
            .also { editor ->
                if (uploadedThisRun > 0 || resync.uploaded > 0) {
                    editor.putLong(PREF_LAST_UPLOAD_CONFIRMED_AT, diagnostics.ranAtMillis)
                }
            }
            .apply()
    }

    /**
     * Last time at least one audio file was confirmed uploaded for this install.
     * Null means no upload has ever been confirmed.
     */
    fun lastUploadConfirmedAtMillis(context: Context): Long? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The contains check is needed because getLong's default of 0 could not otherwise be told
        // apart from a stored value.
        return if (prefs.contains(PREF_LAST_UPLOAD_CONFIRMED_AT)) {
            prefs.getLong(PREF_LAST_UPLOAD_CONFIRMED_AT, 0L)
        } else {
            null
        }
    }

    /**
     * Returns null both when nothing has been recorded and when the stored JSON cannot be decoded.
     */
    fun load(context: Context): SyncDiagnostics? {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_LAST_RUN, null)
            ?: return null
        return decode(raw)
    }

    internal fun encode(diagnostics: SyncDiagnostics): String {
        return JSONObject().apply {
            put("ranAtMillis", diagnostics.ranAtMillis)
            put("outcome", diagnostics.outcome.name)
            put("recordingsFound", diagnostics.recordingsFound)
            put("callsConsidered", diagnostics.callsConsidered)
            put("uploadedThisRun", diagnostics.uploadedThisRun)
            put("deferredMediumConfidence", diagnostics.deferredMediumConfidence)
            put("unmatchedCount", diagnostics.unmatchedCount)
            put(
                "unmatchedSampleNames",
                JSONArray().apply {
                    diagnostics.unmatchedSampleNames.forEach { put(it) }
                }
            )
            put("retryScheduled", diagnostics.retryScheduled)
            put("awaitingRecording", diagnostics.awaitingRecording)
            // The key is left out when the value is null, so decode can tell a missing failure
            // apart from an empty one.
            diagnostics.lastUploadFailure?.let { put("lastUploadFailure", it) }
            put("resync", JSONObject().apply {
                put("requested", diagnostics.resync.requested)
                put("uploaded", diagnostics.resync.uploaded)
                put("reportedNotFound", diagnostics.resync.reportedNotFound)
                put("waitingForRecording", diagnostics.resync.waitingForRecording)
                put("uncertainMatch", diagnostics.resync.uncertainMatch)
                put("notOnBusinessSim", diagnostics.resync.notOnBusinessSim)
                put("searchIncomplete", diagnostics.resync.searchIncomplete)
                put("serverHasRecording", diagnostics.resync.serverHasRecording)
                put("failed", diagnostics.resync.failed)
            })
        }.toString()
    }

    /**
     * Only ranAtMillis and outcome are required; if either is missing, or the outcome name is
     * unknown, an exception is thrown and null is returned. Missing counts read as 0 and missing
     * flags as false.
     */
    internal fun decode(raw: String): SyncDiagnostics? {
        return try {
            val root = JSONObject(raw)
            val names = mutableListOf<String>()
            // A missing array gives an empty name list instead of failing.
            val array = root.optJSONArray("unmatchedSampleNames")
            if (array != null) {
                for (index in 0 until array.length()) {
                    names += array.getString(index)
                }
            }
            SyncDiagnostics(
                ranAtMillis = root.getLong("ranAtMillis"),
                outcome = Outcome.valueOf(root.getString("outcome")),
                recordingsFound = root.optInt("recordingsFound"),
                callsConsidered = root.optInt("callsConsidered"),
                uploadedThisRun = root.optInt("uploadedThisRun"),
                deferredMediumConfidence = root.optInt("deferredMediumConfidence"),
                unmatchedCount = root.optInt("unmatchedCount"),
                unmatchedSampleNames = names,
                retryScheduled = root.optBoolean("retryScheduled"),
                awaitingRecording = root.optBoolean("awaitingRecording"),
                lastUploadFailure = root.optString("lastUploadFailure").takeIf { root.has("lastUploadFailure") },
                resync = root.optJSONObject("resync")?.let { sync ->
                    ResyncSummary(
                        requested = sync.optInt("requested"),
                        uploaded = sync.optInt("uploaded"),
                        reportedNotFound = sync.optInt("reportedNotFound"),
                        waitingForRecording = sync.optInt("waitingForRecording"),
                        uncertainMatch = sync.optInt("uncertainMatch"),
                        notOnBusinessSim = sync.optInt("notOnBusinessSim"),
                        searchIncomplete = sync.optInt("searchIncomplete"),
                        serverHasRecording = sync.optInt("serverHasRecording"),
                        failed = sync.optInt("failed")
                    )
                } ?: ResyncSummary()
            )
        } catch (e: Exception) {
            // Any parse error is treated like having no record.
            null
        }
    }
}
