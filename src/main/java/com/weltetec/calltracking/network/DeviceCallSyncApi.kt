package com.weltetec.calltracking.network

import android.os.Handler
import android.os.Looper
import com.weltetec.calltracking.calllog.CallLogReader
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts one batch of business calls to `POST /api/v1/device/calls`.
 *
 * The batch counts as confirmed only when the server answers `"ok": true` with
 * `"accepted"` equal to the number of calls sent; `401` is reported as
 * [UploadResult.Unauthenticated], and every other outcome is a
 * [UploadResult.Failure] that says whether a later retry may succeed.
 */
object DeviceCallSyncApi {

    private const val CALLS_URL = "https://calltracking.example/api/v1/device/calls"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    sealed interface UploadResult {
        /** [accepted] is the number of calls the server holds from this batch. */
        data class Success(val accepted: Int) : UploadResult
        data object Unauthenticated : UploadResult
        data class Failure(val message: String, val retryable: Boolean) : UploadResult
    }

    /**
     * Posts [calls] under [deviceToken]. The result is delivered to [callback] on
     * the main thread.
     */
    fun upload(
        deviceToken: String,
        calls: List<CallLogReader.LocalCallRecord>,
        callback: (UploadResult) -> Unit,
    ) {
        val token = deviceToken.trim()
        // A blank token is reported as Unauthenticated without any network call, the same outcome
        // as a 401.
        if (token.isBlank()) {
            deliver(callback, UploadResult.Unauthenticated)
            return
        }

        val items = JSONArray()
        // An empty list still sends "calls": [], and only an "accepted" of 0 then counts as
        // success.
        calls.forEach { call ->
            items.put(
                JSONObject().apply {
                    put("source_call_log_id", call.callLogId)
                    put("phone_number", call.phoneNumber)
                    // "incoming", "outgoing" or "missed".
                    put("direction", call.direction.name.lowercase(Locale.ROOT))
                    put("started_at_ms", call.startedAtMillis)
                    put("duration_seconds", call.durationSeconds)
                    put("phone_account_component_name", call.phoneAccountComponentName)
                    put("phone_account_id", call.phoneAccountId)
                }
            )
        }
        // The request body has the form {"calls": [ {...}, ... ]}.
        val json = JSONObject().apply { put("calls", items) }

        val request = Request.Builder()
            .url(CALLS_URL)
            .post(json.toString().toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            // Connection errors and timeouts are transient.
            override fun onFailure(call: Call, e: IOException) {
                // Covers the timeouts set on the client as well as refused connections.
                deliver(callback, UploadResult.Failure("Unable to connect to the server.", retryable = true))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Checked before the body is read, so a 401 body is never parsed.
                    if (it.code == 401) {
                        deliver(callback, UploadResult.Unauthenticated)
                        return
                    }
                    val raw = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // A connection lost while the body is read ends as a connection failure.
                        return onFailure(call, e)
                    }
                    val body = try {
                        if (raw.isBlank()) null else JSONObject(raw)
                    } catch (_: Exception) { null }

                    // Any non-2xx status other than 401. NetworkRetryPolicy decides from the
                    // status alone whether a retry may help.
                    if (!it.isSuccessful) {
                        // A non-blank server "message" wins over the built-in text.
                        val message = body?.optString("message")?.trim()?.takeIf { text -> text.isNotBlank() }
                            ?: "The server rejected the call batch."
                        deliver(
                            callback,
                            UploadResult.Failure(message, retryable = NetworkRetryPolicy.isTransientHttpStatus(it.code)),
                        )
                        return
                    }

                    // A 2xx without a JSON body holding "ok": true and an integer "accepted" is
                    // treated as transient, not as success.
                    val accepted = body?.opt("accepted") as? Int
                    // An "accepted" sent as 3.0 or as the string "3" is not an Int, so it also
                    // lands here.
                    if (body == null || !body.optBoolean("ok", false) || accepted == null) {
                        deliver(callback, UploadResult.Failure("Server returned an invalid response.", retryable = true))
                        return
                    }

                    // Fewer accepted calls than sent means the server refused part of the batch,
                    // which a retry of the same batch would not change.
                    if (accepted != calls.size) {
                        // For example, 10 sent and 8 accepted gives "The server accepted 8 of 10
                        // calls." Accepted above the number sent also lands here.
                        deliver(
                            callback,
                            UploadResult.Failure(
                                "The server accepted $accepted of ${calls.size} calls.",
                                retryable = false,
                            ),
                        )
                        return
                    }
                    // Here accepted equals calls.size.
                    deliver(callback, UploadResult.Success(accepted))
                }
            }
        })
    }

    private fun deliver(callback: (UploadResult) -> Unit, result: UploadResult) {
        // Every outcome, including the early blank-token return, is posted so the callback always
        // runs later on the main thread.
        mainHandler.post { callback(result) }
    }
}
