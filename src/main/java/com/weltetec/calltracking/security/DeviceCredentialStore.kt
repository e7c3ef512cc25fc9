package com.weltetec.calltracking.security

import android.content.Context
import java.io.IOException

/**
 * Holds the credentials the server issued at enrollment, in app-private preferences. Writes are
 * committed synchronously, so a returned save means the credentials are on disk.
 */
object DeviceCredentialStore {
    private const val PREFS_NAME = "weltetec_device_credentials"
    private const val KEY_DEVICE_PUBLIC_ID = "device_public_id"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_EMPLOYEE_NAME = "employee_name"
    private const val KEY_EMPLOYEE_CODE = "employee_code"

    data class Credentials(
        val devicePublicId: String,
        val deviceToken: String,
        val employeeName: String,
        val employeeCode: String,
    )

    /**
     * Returns null unless every field is stored and non-blank.
     */
    fun load(context: Context): Credentials? {
        val prefs = preferences(context)
        return Credentials(
            devicePublicId = prefs.getString(KEY_DEVICE_PUBLIC_ID, null)?.takeIf { it.isNotBlank() } ?: return null,
            deviceToken = prefs.getString(KEY_DEVICE_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null,
            employeeName = prefs.getString(KEY_EMPLOYEE_NAME, null)?.takeIf { it.isNotBlank() } ?: return null,
            employeeCode = prefs.getString(KEY_EMPLOYEE_CODE, null)?.takeIf { it.isNotBlank() } ?: return null,
        )
    }

    /**
     * Throws IOException when the write is not committed.
     */
    fun save(
        context: Context,
        devicePublicId: String,
        deviceToken: String,
        employeeName: String,
        employeeCode: String,
    ) {
        val committed = preferences(context).edit()
            .putString(KEY_DEVICE_PUBLIC_ID, devicePublicId)
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .putString(KEY_EMPLOYEE_NAME, employeeName)
            .putString(KEY_EMPLOYEE_CODE, employeeCode)
            .commit()
        if (!committed) throw IOException("Device credentials were not saved.")
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
