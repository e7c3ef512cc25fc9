/*
 * Sends a device's Telecom phone-account identity to the binding-evidence endpoint and reports the
 * outcome as one SubmitResult. submit trims and checks its inputs, builds a JSON body carrying a
 * bearer token, and enqueues the call on the shared OkHttp client. The response is mapped to a
 * result by its status code and by the body's "code" and "ok" fields. Every outcome goes through
 * deliver, so the callback runs on the main looper and never synchronously inside submit. This
 * includes inputs rejected before any network call.
 */
package com.weltetec.calltracking.network

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Posts the Telecom binding evidence to
 * `POST /api/v1/device/binding/evidence`.
 *
 * Only `409 TRACKED_NUMBER_NOT_ASSIGNED`, `401` and `422` are reported as
 * dedicated outcomes; everything else is reported as a [SubmitResult.Failure].
 */
object DeviceBindingEvidenceApi {

    private const val BINDING_EVIDENCE_URL = "https://calltracking.example/api/v1/device/binding/evidence"
    /**
     * This is the upper bound on each trimmed identity string. A value of 513 characters or more
     * gets a local Failure, and no request is sent.
     */
    private const val MAX_IDENTITY_LENGTH = 512

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Bound to the main looper, so results posted here run on the UI thread whichever OkHttp
     * worker thread produced them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One client is shared by all submissions, so its connection pool and dispatcher are reused.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Success carries the trimmed tracked_number_binding.status. It is null when that object or
     * its status is missing or blank.
     */
    sealed interface SubmitResult {
        data class Success(val bindingStatus: String?) : SubmitResult
        data object TrackedNumberNotAssigned : SubmitResult
        data object Unauthenticated : SubmitResult
        data object EvidenceRejected : SubmitResult
        data class Failure(val message: String) : SubmitResult
    }

    /**
     * Posts the Telecom identity evidence under [deviceToken]. The result is
     * delivered to [callback] on the main thread.
     */
    fun submit(
        deviceToken: String,
        phoneAccountComponentName: String,
        phoneAccountId: String,
        callback: (SubmitResult) -> Unit,
    ) {
        val token = deviceToken.trim()
        val componentName = phoneAccountComponentName.trim()
        val accountId = phoneAccountId.trim()

        // A blank token is reported the same way as a server 401, not as invalid evidence.
        if (token.isBlank()) {
            deliver(callback, SubmitResult.Unauthenticated)
            return
        }

        if (
            componentName.isBlank() ||
            accountId.isBlank() ||
            componentName.length > MAX_IDENTITY_LENGTH ||
            accountId.length > MAX_IDENTITY_LENGTH
        ) {
            deliver(callback, SubmitResult.Failure("Telecom identity evidence is invalid."))
            return
        }

        val json = JSONObject().apply {
            put("phone_account_component_name", componentName)
            put("phone_account_id", accountId)
        }

        val request = Request.Builder()
            .url(BINDING_EVIDENCE_URL)
            .post(json.toString().toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(callback, SubmitResult.Failure("Unable to connect to the server."))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // This check runs before the body is read, so a 401 maps to Unauthenticated
                    // whatever the body contains.
                    if (it.code == 401) {
                        deliver(callback, SubmitResult.Unauthenticated)
                        return
                    }
                    val raw = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // A connection lost while the body is read ends as a connection failure.
                        return onFailure(call, e)
                    }
                    // Empty or malformed JSON becomes null instead of throwing. Such responses
                    // then end as the generic not-accepted Failure, unless the status is 422 or
                    // 429.
                    val body = try {
                        if (raw.isBlank()) null else JSONObject(raw)
                    } catch (_: Exception) { null }

                    val errorCode = body?.optString("code").orEmpty()

                    // A 409 with any other code, or with no code, falls through to the generic
                    // Failure.
                    if (it.code == 409 && errorCode == "TRACKED_NUMBER_NOT_ASSIGNED") {
                        deliver(callback, SubmitResult.TrackedNumberNotAssigned)
                        return
                    }

                    if (it.code == 422) {
                        deliver(callback, SubmitResult.EvidenceRejected)
                        return
                    }

                    if (it.code == 429) {
                        deliver(callback, SubmitResult.Failure("Binding request rate limited."))
                        return
                    }

                    // A 2xx status alone is not enough. For example, a 200 response with {"ok":
                    // false} still yields a Failure.
                    if (!it.isSuccessful || body == null || !body.optBoolean("ok", false)) {
                        deliver(callback, SubmitResult.Failure("Binding evidence was not accepted."))
                        return
                    }

                    val binding = body.optJSONObject("tracked_number_binding")
                    val status = binding?.optString("status")?.trim()?.takeIf { value -> value.isNotBlank() }
                    deliver(callback, SubmitResult.Success(status))
                }
            }
        })
    }

    private fun deliver(callback: (SubmitResult) -> Unit, result: SubmitResult) {
        // The callback is posted even when submit is already on the main thread, so it runs only
        // after submit returns.
        mainHandler.post { callback(result) }
    }
}
