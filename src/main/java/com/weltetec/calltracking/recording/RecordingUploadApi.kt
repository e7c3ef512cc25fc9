/*
 * Validates an upload request locally, streams the recording from its content Uri as a multipart
 * POST, and turns the HTTP outcome into an UploadResult. Checks on the token, identity and size
 * happen first and end without any network call. The request body opens the Uri only when OkHttp
 * writes it, on OkHttp's thread. Both OkHttp callbacks funnel through deliver, so the caller's
 * callback always runs on the main thread. Failures carry a kind chosen by
 * RecordingUploadFailurePolicy, and the Failure's retryable flag is derived from that kind.
 */
package com.weltetec.calltracking.recording

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject

/**
 * Uploads a recording read from a content Uri as multipart data to the device recordings
 * endpoint, streaming it without keeping a local copy.
 */
object RecordingUploadApi {
    private const val RECORDING_UPLOAD_URL =
        "https://calls.example/api/v1/device/recordings"

    /**
     * 100 MiB, i.e. 104,857,600 bytes; a declared size of 104,857,601 is rejected before upload.
     */
    private const val MAX_RECORDING_BYTES = 100L * 1024L * 1024L

    /**
     * Bound to the main looper so deliver can hop off OkHttp's worker threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * callTimeout caps the whole exchange, body streaming included, at 150 seconds, while
     * writeTimeout covers a stalled write during the streamed upload.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .build()

    sealed interface UploadResult {
        data class Success(
            val status: String,
            val recordingPublicId: String,
            val callPublicId: String?,
        ) : UploadResult

        data class Failure(
            val message: String,
            val kind: RecordingUploadFailurePolicy.Kind =
                RecordingUploadFailurePolicy.Kind.REJECTED,
            val httpStatus: Int? = null,
            val serverCode: String? = null,
            val retryAfterSeconds: Long? = null,
        ) : UploadResult {
            /**
             * Computed on every read from kind, so it cannot disagree with the stored
             * classification.
             */
            val retryable: Boolean get() =
                RecordingUploadFailurePolicy.isRetryable(kind)
        }

        data object Unauthenticated : UploadResult
    }

    fun upload(
        context: Context,
        deviceToken: String,
        sourceCallLogId: Long,
        startedAtMillis: Long,
        recordingUri: Uri,
        displayName: String,
        mimeType: String?,
        sizeBytes: Long?,
        callback: (UploadResult) -> Unit,
    ) {
        // An ill-formed token is reported as Unauthenticated, the same result as an HTTP 401,
        // without contacting the server.
        if (!isValidDeviceToken(deviceToken)) {
            deliver(callback, UploadResult.Unauthenticated)
            return
        }
        if (sourceCallLogId <= 0 || startedAtMillis <= 0) {
            deliver(callback, UploadResult.Failure("The matched call contains invalid identity data."))
            return
        }
        // A null size skips this check and the body is sent with unknown length; 0, negative or
        // oversized declared sizes fail here.
        if (sizeBytes != null && (sizeBytes <= 0L || sizeBytes > MAX_RECORDING_BYTES)) {
            deliver(callback, UploadResult.Failure("The recording file size is not supported."))
            return
        }

        // For example, "  a.m4a  " becomes "a.m4a", a name of 300 characters keeps its first 255,
        // and an all-space name becomes "call-recording".
        val filename = displayName.trim().take(255).ifBlank { "call-recording" }
        // A blank or unparsable MIME string yields null, so the part is sent without a content
        // type rather than failing.
        val selectedMediaType = mimeType?.trim()?.takeIf { it.isNotBlank() }?.toMediaTypeOrNull()
        val body = ContentUriRequestBody(
            context.applicationContext,
            recordingUri,
            selectedMediaType,
            sizeBytes,
        )
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("source_call_log_id", sourceCallLogId.toString())
            .addFormDataPart("started_at_ms", startedAtMillis.toString())
            .addFormDataPart("recording", filename, body)
            .build()
        val request = Request.Builder()
            .url(RECORDING_UPLOAD_URL)
            .post(multipart)
            .header("Authorization", "Bearer $deviceToken")
            .header("Accept", "application/json")
            .build()

        // Asynchronous: onFailure and onResponse run on OkHttp threads, never the caller's.
        client.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    deliver(
                        callback,
                        UploadResult.Failure(
                            "Unable to upload the recording.",
                            RecordingUploadFailurePolicy.Kind.TRANSIENT,
                        ),
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every return path below, including the early 401
                    // return.
                    response.use {
                        // Checked before reading the body, so a 401 never reaches message parsing.
                        if (response.code == 401) {
                            deliver(callback, UploadResult.Unauthenticated)
                            return
                        }
                        // Reading the body can still fail mid-transfer after headers arrived.
                        val responseBody = try {
                            response.body?.string()
                        } catch (e: IOException) {
                            // A connection lost while the body is read ends as a connection failure.
                            return onFailure(call, e)
                        }
                        if (!response.isSuccessful) {
                            // A non-blank "message" from a JSON body wins; otherwise the fallback
                            // depends on the status, e.g. 413 gives the size text and 400 the
                            // generic text.
                            val message = serverMessage(responseBody) ?: when (response.code) {
                                404 -> "The matching synchronized call was not found."
                                409 -> "A different recording is already attached to this call."
                                413 -> "The recording file is too large."
                                422 -> "The recording was rejected by the server."
                                429 -> "Too many recording uploads. Please wait and try again."
                                503 -> "Recording storage is temporarily unavailable."
                                else -> "The server rejected the recording upload."
                            }
                            // The body is parsed again here; a non-JSON or blank body leaves
                            // parsedError null, so serverCode is null and hasStorageFailure false.
                            val parsedError = responseBody
                                ?.takeIf { it.isNotBlank() }
                                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                            val serverCode = parsedError
                                ?.optString("code")
                                ?.trim()
                                ?.takeIf { it.isNotEmpty() }
                            // Only the presence of the "storage" key matters, not its value.
                            val hasStorageFailure = parsedError?.has("storage") == true
                            deliver(
                                callback,
                                UploadResult.Failure(
                                    message = message,
                                    kind = RecordingUploadFailurePolicy.classifyHttp(
                                        response.code,
                                        hasErrorCode = serverCode != null,
                                        hasStorageDetails = hasStorageFailure,
                                    ),
                                    httpStatus = response.code,
                                    serverCode = serverCode,
                                    retryAfterSeconds = response.header("Retry-After")
                                        ?.trim()
                                        ?.toLongOrNull(),
                                ),
                            )
                            return
                        }

                        // A 2xx with no usable body is treated as transient rather than success.
                        if (responseBody.isNullOrBlank()) {
                            deliver(
                                callback,
                                UploadResult.Failure(
                                    "Server returned an invalid response.",
                                    RecordingUploadFailurePolicy.Kind.TRANSIENT,
                                ),
                            )
                            return
                        }
                        // Any missing key, wrong type, unexpected status or blank id throws and
                        // lands in the catch, producing a transient Failure.
                        try {
                            val json = JSONObject(responseBody)
                            if (!json.optBoolean("ok", false)) throw IllegalStateException()
                            val status = json.getString("status")
                            if (status != "inserted" && status != "duplicate") throw IllegalStateException()
                            val recordingPublicId = json.getString("recording_public_id")
                            if (recordingPublicId.isBlank()) throw IllegalStateException()
                            deliver(
                                callback,
                                UploadResult.Success(
                                    status = status,
                                    recordingPublicId = recordingPublicId,
                                    callPublicId = json.optString("call_public_id")
                                        .takeIf { it.isNotBlank() },
                                ),
                            )
                        } catch (_: Exception) {
                            deliver(
                                callback,
                                UploadResult.Failure(
                                    "Server returned an invalid response.",
                                    RecordingUploadFailurePolicy.Kind.TRANSIENT,
                                ),
                            )
                        }
                    }
                }
            },
        )
    }

    /**
     * Shape check only: for example "dvc1_" plus 43 more characters passes, while a 47-character
     * token fails.
     */
    private fun isValidDeviceToken(deviceToken: String): Boolean =
        deviceToken.startsWith("dvc1_") && deviceToken.length == 48

    /**
     * Returns null for blank bodies, non-JSON bodies and bodies whose "message" is missing or
     * whitespace.
     */
    private fun serverMessage(responseBody: String?): String? {
        if (responseBody.isNullOrBlank()) return null
        return try {
            JSONObject(responseBody).optString("message").trim().takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /** Hands the result to the callback on the main thread. */
    private fun deliver(callback: (UploadResult) -> Unit, result: UploadResult) {
        // Posting queues the callback even when already on the main thread, so it runs after the
        // current call returns.
        mainHandler.post { callback(result) }
    }

    /** Streams from ContentResolver without materializing the selected file. */
    private class ContentUriRequestBody(
        private val context: Context,
        private val uri: Uri,
        private val mediaType: MediaType?,
        private val knownLength: Long?,
    ) : RequestBody() {
        override fun contentType(): MediaType? = mediaType

        /**
         * Returning -1 marks the length as unknown, so OkHttp sends the multipart body without a
         * precomputed Content-Length.
         */
        override fun contentLength(): Long = knownLength?.takeIf { it >= 0L } ?: -1L

        /**
         * Each call opens a fresh stream from the ContentResolver, so a repeated write starts
         * again from the first byte.
         */
        override fun writeTo(sink: BufferedSink) {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IOException("Unable to open recording.")
            input.use {
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var count: Int
                // Copies in chunks of DEFAULT_BUFFER_SIZE until read returns -1, so only one
                // buffer's worth of the file is held in memory at a time.
                while (input.read(buffer).also { count = it } != -1) {
                    sink.write(buffer, 0, count)
                }
            }
        }
    }
}
