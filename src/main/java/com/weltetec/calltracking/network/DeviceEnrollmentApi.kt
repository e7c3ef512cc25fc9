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
 * Exchanges a one-time enrollment code for device credentials at
 * `POST /api/v1/device/enroll`.
 */
object DeviceEnrollmentApi {

    private const val ENROLL_URL = "https://calltracking.example/api/v1/device/enroll"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    sealed interface EnrollmentResult {
        data class Success(
            val devicePublicId: String,
            val deviceToken: String,
            val employeeName: String,
            val employeeCode: String,
        ) : EnrollmentResult
        data class Failure(val message: String) : EnrollmentResult
    }

    /**
     * Sends [code] as given. The result is delivered to [callback] on the main thread.
     */
    fun enroll(code: String, callback: (EnrollmentResult) -> Unit) {
        // Surrounding whitespace is removed; an empty code is still sent, and the server decides.
        val json = JSONObject().apply { put("enrollment_code", code.trim()) }
        // The enrollment request carries no Authorization header.
        val request = Request.Builder()
            .url(ENROLL_URL)
            .post(json.toString().toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(callback, EnrollmentResult.Failure("Unable to connect to the server."))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val raw = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // A connection lost while the body is read ends as a connection failure.
                        return onFailure(call, e)
                    }
                    val body = try {
                        if (raw.isBlank()) null else JSONObject(raw)
                    } catch (_: Exception) { null }

                    // A refused code carries the server's own explanation when it gives one.
                    if (!it.isSuccessful || body == null || !body.optBoolean("ok", false)) {
                        // Without a server message, a 4xx reads as a bad code. Anything else,
                        // including a 2xx without "ok": true, asks the user to try again.
                        val message = body?.optString("message")?.trim()?.takeIf { text -> text.isNotBlank() }
                        deliver(
                            callback,
                            EnrollmentResult.Failure(
                                message ?: if (it.code in 400..499) {
                                    "The enrollment code is invalid, used or expired."
                                } else {
                                    "Device enrollment failed. Try again."
                                }
                            )
                        )
                        return
                    }

                    // body is non-null here; the check above returned otherwise.
                    val employee = body.optJSONObject("employee")
                    val devicePublicId = body.optString("device_public_id").trim()
                    val deviceToken = body.optString("device_token").trim()
                    val employeeName = employee?.optString("name")?.trim().orEmpty()
                    val employeeCode = employee?.optString("code")?.trim().orEmpty()
                    // The token format matches what the upload client accepts: "dvc1_" plus 43
                    // characters.
                    if (
                        devicePublicId.isBlank() ||
                        !(deviceToken.startsWith("dvc1_") && deviceToken.length == 48) ||
                        employeeName.isBlank() ||
                        employeeCode.isBlank()
                    ) {
                        // One bad field fails the whole enrollment; no partial credentials are
                        // delivered.
                        deliver(callback, EnrollmentResult.Failure("The server returned incomplete device credentials."))
                        return
                    }
                    deliver(
                        callback,
                        EnrollmentResult.Success(devicePublicId, deviceToken, employeeName, employeeCode)
                    )
                }
            }
        })
    }

    private fun deliver(callback: (EnrollmentResult) -> Unit, result: EnrollmentResult) {
        mainHandler.post { callback(result) }
    }
}
