package com.weltetec.calltracking.network

import android.content.Context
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
 * Calls made under the device token: `GET /api/v1/device/profile` and
 * `POST /api/v1/device/heartbeat`. A 401 is reported as its own outcome.
 */
object DeviceAuthenticatedApi {

    private const val PROFILE_URL = "https://calltracking.example/api/v1/device/profile"
    private const val HEARTBEAT_URL = "https://calltracking.example/api/v1/device/heartbeat"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    data class Profile(val employeeName: String, val employeeCode: String)

    sealed interface ProfileResult {
        data class Success(val profile: Profile) : ProfileResult
        data object Unauthenticated : ProfileResult
        data class Failure(val message: String) : ProfileResult
    }

    sealed interface HeartbeatResult {
        data object Success : HeartbeatResult
        data object Unauthenticated : HeartbeatResult
        data class Failure(val message: String) : HeartbeatResult
    }

    fun fetchProfile(deviceToken: String, callback: (ProfileResult) -> Unit) {
        // Trimmed so stray whitespace is not sent in the header. A blank token never reaches the
        // network.
        val token = deviceToken.trim()
        if (token.isBlank()) {
            deliver(callback, ProfileResult.Unauthenticated)
            return
        }
        val request = Request.Builder()
            .url(PROFILE_URL)
            .get()
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        send(request, { deliver(callback, ProfileResult.Failure(it)) }) { code, body ->
            val employee = body?.optJSONObject("employee")
            // A missing "employee" object leaves name and code blank, which fails the success
            // check below.
            val name = employee?.optString("name")?.trim().orEmpty()
            val employeeCode = employee?.optString("code")?.trim().orEmpty()
            when {
                // 401 wins whatever the body holds.
                code == 401 -> deliver(callback, ProfileResult.Unauthenticated)
                // A 2xx without "ok": true, or with a blank name or code, is a Failure, not a
                // Success.
                code in 200..299 && body?.optBoolean("ok", false) == true && name.isNotBlank() && employeeCode.isNotBlank() ->
                    deliver(callback, ProfileResult.Success(Profile(name, employeeCode)))
                else -> deliver(callback, ProfileResult.Failure("Server connection could not be verified."))
            }
        }
    }

    fun sendHeartbeat(deviceToken: String, appVersion: String, callback: (HeartbeatResult) -> Unit) {
        val token = deviceToken.trim()
        if (token.isBlank()) {
            deliver(callback, HeartbeatResult.Unauthenticated)
            return
        }
        val json = JSONObject().apply { put("app_version", appVersion) }
        val request = Request.Builder()
            .url(HEARTBEAT_URL)
            .post(json.toString().toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        send(request, { deliver(callback, HeartbeatResult.Failure(it)) }) { code, body ->
            when {
                code == 401 -> deliver(callback, HeartbeatResult.Unauthenticated)
                // A 2xx with no body, or without "ok": true, is a Failure.
                code in 200..299 && body?.optBoolean("ok", false) == true ->
                    deliver(callback, HeartbeatResult.Success)
                else -> deliver(callback, HeartbeatResult.Failure("Heartbeat was not accepted."))
            }
        }
    }

    fun appVersionName(context: Context): String =
        try {
            // versionName can be null; any error also gives "unknown", so the heartbeat is still
            // sent.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }

    /**
     * Runs [request] and hands the status and the JSON body (null when absent or unparsable) to
     * [onAnswer] on OkHttp's thread; a connection failure goes to [onFailure].
     */
    private fun send(
        request: Request,
        onFailure: (String) -> Unit,
        onAnswer: (Int, JSONObject?) -> Unit,
    ) {
        // Asynchronous; both callbacks run on OkHttp's dispatcher thread, not the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailure("Unable to connect to the server.")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return.
                response.use {
                    val raw = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // A connection lost while the body is read ends as a connection failure.
                        return this.onFailure(call, e)
                    }
                    // A body that is not a JSON object becomes null instead of throwing, so
                    // callers still see the status.
                    val body = try {
                        if (raw.isBlank()) null else JSONObject(raw)
                    } catch (_: Exception) { null }
                    onAnswer(it.code, body)
                }
            }
        })
    }

    private fun <T> deliver(callback: (T) -> Unit, result: T) {
        // Posted even for the blank-token return, so callbacks always run later, on the main
        // thread.
        mainHandler.post { callback(result) }
    }
}
