/*
 * Fetches the update manifest from a fixed HTTPS address and turns it into a typed result.
 * fetchLatest makes a blocking OkHttp call, so it must run off the main thread. A non-2xx status,
 * an empty body, malformed JSON, a missing field or a non-HTTPS apkUrl all become Failure.
 */
package com.weltetec.calltracking.update

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateApi {

    private const val MANIFEST_URL = "https://app-updates.example/updates/android-version.json"

    /**
     * One shared client for all calls, which gives up after 10 seconds when connecting or 15
     * seconds when reading.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class UpdateManifest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String?
    )

    sealed interface ManifestResult {
        data class Success(val manifest: UpdateManifest) : ManifestResult
        data object Failure : ManifestResult
    }

    fun fetchLatest(): ManifestResult {
        val request = Request.Builder()
            .url(MANIFEST_URL)
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return ManifestResult.Failure
                val body = response.body?.string() ?: return ManifestResult.Failure
                val json = JSONObject(body)
                val apkUrl = json.getString("apkUrl")
                if (!apkUrl.startsWith("https://")) return ManifestResult.Failure
                ManifestResult.Success(
                    UpdateManifest(
                        versionCode = json.getInt("versionCode"),
                        versionName = json.getString("versionName"),
                        apkUrl = apkUrl,
                        notes = json.optString("notes").takeIf { it.isNotBlank() }
                    )
                )
            }
        } catch (_: IOException) {
            ManifestResult.Failure
        } catch (_: Exception) {
            // Also catches the JSONException thrown by getString or getInt when a field is missing
            // or has the wrong type.
            ManifestResult.Failure
        }
    }
}
