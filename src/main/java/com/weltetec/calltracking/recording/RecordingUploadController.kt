/*
 * Loads the stored device credential and passes its token to RecordingUploadApi.upload along with
 * the caller's arguments, using the application context. When no credential is stored, it reports
 * Unauthenticated.
 */
package com.weltetec.calltracking.recording

import android.content.Context
import android.net.Uri
import com.weltetec.calltracking.security.DeviceCredentialStore

object RecordingUploadController {
    fun upload(
        context: Context,
        sourceCallLogId: Long,
        startedAtMillis: Long,
        recordingUri: Uri,
        displayName: String,
        mimeType: String?,
        sizeBytes: Long?,
        callback: (RecordingUploadApi.UploadResult) -> Unit,
    ) {
        val stored = DeviceCredentialStore.load(context.applicationContext)
        if (stored == null) {
            // Called directly on the current thread, unlike results from RecordingUploadApi, which
            // are posted to the main thread.
            callback(RecordingUploadApi.UploadResult.Unauthenticated)
            return
        }
        RecordingUploadApi.upload(
            context.applicationContext,
            stored.deviceToken,
            sourceCallLogId,
            startedAtMillis,
            recordingUri,
            displayName,
            mimeType,
            sizeBytes,
            callback,
        )
    }
}
