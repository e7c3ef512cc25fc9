/*
 * Checks a registered business number against a server endpoint and reports one of five outcomes
 * through a callback. check trims and validates its inputs locally, then builds a JSON body and
 * posts it with a bearer token through one shared OkHttp client. It maps the HTTP status plus the
 * JSON "code", "ok" and "match" fields to a Result. Every outcome, including early input errors,
 * goes through deliver, so the callback runs on the main looper and never inside the call to check
 * itself.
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

object DeviceRegisteredNumberCheckApi {
    private const val CHECK_URL =
        "https://call.calltrack.example/api/v1/device/registered-number/check"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    sealed interface Result {
        data object Match : Result
        data object Mismatch : Result
        data object RegisteredNumberMissing : Result
        data object Unauthenticated : Result
        data class Failure(val message: String) : Result
    }

    fun check(
        deviceToken: String,
        phoneNumber: String,
        selectedSimPhoneNumber: String? = null,
        selectedSimNumberUnavailable: Boolean = false,
        callback: (Result) -> Unit
    ) {
        val cleanToken = deviceToken.trim()
        val cleanNumber = phoneNumber.trim()
        // A blank or whitespace-only SIM number becomes null, so it is left out of the body and
        // counts as "no selected number" in the match rule below.
        val selectedNumber = selectedSimPhoneNumber?.trim()?.takeIf { it.isNotBlank() }
        // A blank token gives the same Unauthenticated result as a server 401, with no request
        // sent.
        if (cleanToken.isBlank()) {
            deliver(callback, Result.Unauthenticated)
            return
        }
        if (cleanNumber.isBlank()) {
            deliver(callback, Result.Failure("Enter the registered business number."))
            return
        }

        val body = JSONObject().apply {
            put("phone_number", cleanNumber)
            if (selectedNumber != null) {
                put("selected_sim_phone_number", selectedNumber)
            }
            if (selectedSimNumberUnavailable) {
                put("selected_sim_number_unavailable", true)
            }
        }
        val request = Request.Builder()
            .url(CHECK_URL)
            .post(body.toString().toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $cleanToken")
            .header("Accept", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(callback, Result.Failure("Unable to connect to the server."))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path, including the early returns inside
                // the status checks.
                response.use {
                    val bodyText = try {
                        response.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // A connection lost while the body is read ends as a connection failure.
                        return onFailure(call, e)
                    }
                    // Bodies that are empty or not JSON become null, so only the status-code
                    // checks can still match for them.
                    val json = try {
                        if (bodyText.isBlank()) null else JSONObject(bodyText)
                    } catch (e: Exception) {
                        null
                    }

                    // A 401 wins regardless of the body's content.
                    if (response.code == 401) {
                        deliver(callback, Result.Unauthenticated)
                        return
                    }
                    // A missing code, or no JSON at all, becomes an empty string, so the 409 and
                    // 422 checks fail and the response falls through.
                    val errorCode = json?.optString("code").orEmpty()
                    if (
                        response.code == 409 &&
                        errorCode == "REGISTERED_BUSINESS_NUMBER_MISSING"
                    ) {
                        deliver(callback, Result.RegisteredNumberMissing)
                        return
                    }
                    if (
                        response.code == 422 &&
                        (
                            errorCode == "REGISTERED_BUSINESS_NUMBER_MISMATCH" ||
                                errorCode == "SELECTED_SIM_NUMBER_MISMATCH" ||
                                errorCode == "SELECTED_SIM_NUMBER_INVALID"
                            )
                    ) {
                        deliver(callback, Result.Mismatch)
                        return
                    }
                    // A 429 gets its own message, while other statuses outside the checks above
                    // end in the generic failure.
                    if (response.code == 429) {
                        deliver(callback, Result.Failure("Too many checks. Try again shortly."))
                        return
                    }
                    // Example: a 200 with {"ok":true,"match":true} gives Match when no SIM number
                    // was sent and the SIM was not flagged unavailable. If either was sent,
                    // tracked_number_authority must also be "verified", or the result is the
                    // generic failure.
                    if (response.isSuccessful && json?.optBoolean("ok") == true) {
                        val trackedAuthority = json.optString("tracked_number_authority")
                        if (
                            json.optBoolean("match") &&
                            (
                                (selectedNumber == null && !selectedSimNumberUnavailable) ||
                                    trackedAuthority == "verified"
                                )
                        ) {
                            deliver(callback, Result.Match)
                            return
                        }
                    }
                    // This is also reached by 2xx replies whose "ok" is false or missing.
                    deliver(
                        callback,
                        Result.Failure("The registered business number could not be checked.")
                    )
                }
            }
        })
    }

    /**
     * Posting to the main looper lets callers update UI directly, and it keeps delivery
     * asynchronous even for local input errors.
     */
    private fun deliver(callback: (Result) -> Unit, result: Result) {
        mainHandler.post { callback(result) }
    }
}
