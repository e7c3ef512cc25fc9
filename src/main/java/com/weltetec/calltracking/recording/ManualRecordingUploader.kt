package com.weltetec.calltracking.recording

import android.content.Context
import android.net.Uri
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.sync.CallbackAwait

/**
 * Uploads a recording the user picked by hand (the share target) for one chosen call, under the
 * same gate, failure policy and upload state as the background sync, so a manual upload counts
 * against the same rate limit and respects the same pauses.
 */
object ManualRecordingUploader {

    /**
     * Longer than the upload call's own 150 s timeout, so OkHttp's result normally arrives before
     * the wait gives up.
     */
    private const val UPLOAD_WAIT_MS = 180_000L

    sealed interface Outcome {
        /** The server stored the recording for the call. */
        data object Uploaded : Outcome

        /** This file was already uploaded for this call, here or as a server duplicate. */
        data object AlreadyUploaded : Outcome

        /** No stored credential, or the server no longer accepts it. */
        data object Unauthenticated : Outcome

        /** Uploads are paused by a 429, now or from an earlier one. */
        data class RateLimited(val message: String) : Outcome

        /** Uploads are paused because the CRM could not store recordings. */
        data class StorageBlocked(val message: String) : Outcome

        /** Worth trying again later: network, timeout, a busy gate, 404, 408, 425 or 5xx. */
        data class Transient(val message: String) : Outcome

        /** The server refused this recording; retrying the same file will not help. */
        data class Rejected(val message: String) : Outcome
    }

    /**
     * Uploads [uri] for [call] and returns how it ended. Blocks until the upload finishes, so it
     * must run off the main thread (the upload's result is delivered on the main thread).
     */
    fun upload(
        context: Context,
        call: CallLogReader.LocalCallRecord,
        uri: Uri,
        displayName: String,
        mimeType: String?,
        sizeBytes: Long?,
    ): Outcome {
        // The application context keeps the stores and the gate from holding an activity.
        val appContext = context.applicationContext
        // The same file shared again for the same call is answered locally, without a request.
        if (RecordingUploadStateStore.isUploaded(appContext, call.callLogId, call.startedAtMillis, uri)) {
            // Answered before the gate, so a repeat share uses no upload slot and no rate-limit
            // budget.
            return Outcome.AlreadyUploaded
        }

        // result is read only when admission is GRANTED.
        val (admission, result) = RecordingUploadGate.withUploadSlot(appContext) {
            // Blocks this thread for up to 180 000 ms and yields null if complete is not called by
            // then.
            CallbackAwait.await<RecordingUploadApi.UploadResult>(UPLOAD_WAIT_MS) { complete ->
                RecordingUploadController.upload(
                    appContext,
                    call.callLogId,
                    call.startedAtMillis,
                    uri,
                    displayName,
                    mimeType,
                    sizeBytes,
                    complete,
                )
            }
        }

        // Admission is handled first; every refusal returns before result is looked at.
        when (admission) {
            RecordingUploadGate.Admission.GRANTED -> Unit
            RecordingUploadGate.Admission.RATE_LIMITED ->
                return Outcome.RateLimited("Too many recording uploads. Please wait and try again.")
            RecordingUploadGate.Admission.STORAGE_BLOCKED ->
                return Outcome.StorageBlocked(
                    RecordingUploadGate.storageBlockMessage(appContext)
                        ?: "Recording storage is not available.",
                )
            // Only one upload holds the gate at a time, so a busy gate is worth retrying.
            RecordingUploadGate.Admission.BUSY ->
                return Outcome.Transient("Another recording upload is in progress.")
        }

        return when (result) {
            // Granted but no result within the wait.
            null -> Outcome.Transient("The recording upload did not finish in time.")
            RecordingUploadApi.UploadResult.Unauthenticated -> Outcome.Unauthenticated
            is RecordingUploadApi.UploadResult.Success -> {
                // Marked for a server duplicate too, so the next share of this file is answered
                // locally.
                RecordingUploadStateStore.markUploaded(appContext, call.callLogId, call.startedAtMillis, uri)
                // Only the exact status "duplicate" maps to AlreadyUploaded; any other success
                // status counts as Uploaded.
                if (result.status == "duplicate") Outcome.AlreadyUploaded else Outcome.Uploaded
            }
            is RecordingUploadApi.UploadResult.Failure -> when (result.kind) {
                // Nothing is recorded, so a later share or background pass tries this file again
                // in full.
                RecordingUploadFailurePolicy.Kind.TRANSIENT -> Outcome.Transient(result.message)
                RecordingUploadFailurePolicy.Kind.RATE_LIMITED -> {
                    // Sets the shared pause from retryAfterSeconds, so the background sync waits
                    // as well.
                    RecordingUploadGate.onRateLimited(appContext, result.retryAfterSeconds)
                    Outcome.RateLimited(result.message)
                }
                RecordingUploadFailurePolicy.Kind.STORAGE_BLOCKED -> {
                    // The message is kept so later refused admissions can report it through
                    // storageBlockMessage.
                    RecordingUploadGate.onStorageBlocked(appContext, result.message)
                    Outcome.StorageBlocked(result.message)
                }
                RecordingUploadFailurePolicy.Kind.REJECTED -> {
                    // Recorded so the background sync leaves this file alone for its cooldown.
                    RecordingUploadStateStore.markRejected(
                        appContext,
                        call.callLogId,
                        call.startedAtMillis,
                        uri,
                        System.currentTimeMillis(),
                    )
                    Outcome.Rejected(result.message)
                }
            }
        }
    }
}
