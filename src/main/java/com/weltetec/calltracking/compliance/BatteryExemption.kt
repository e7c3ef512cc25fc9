package com.weltetec.calltracking.compliance

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Helpers around the (sensitive) "Allow background activity / unrestricted battery" exemption. */
object BatteryExemption {
    private const val PREFS_NAME = "weltetec_battery_exemption"
    private const val KEY_PROMPTED_VERSION = "prompted_version"

    /**
     * Any failure from the power service counts as not exempt, so callers fall back to prompting
     * instead of crashing.
     */
    fun isExempt(context: Context): Boolean = try {
        val pm = context.getSystemService(PowerManager::class.java)
        pm != null && pm.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Exception) {
        false
    }

    /** The OS request to exempt this package from battery optimizations. */
    fun requestIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        )

    /** The global battery-optimization settings screen. */
    fun settingsIntent(): Intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /**
     * True when the app is not exempt and has not yet prompted for this version code.
     * Records the version code so the prompt is shown once per version.
     */
    fun shouldPromptOnce(context: Context, versionCode: Long): Boolean {
        // An exempt app is never prompted, and no version is recorded in that case.
        if (isExempt(context)) return false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 is the "never prompted" marker. A real version code, or the 0 fallback from
        // appVersionCode, will not match it.
        val promptedFor = prefs.getLong(KEY_PROMPTED_VERSION, -1L)
        if (promptedFor == versionCode) return false
        // The version is recorded before returning true, so a second call for the same version
        // returns false even if the prompt was never shown.
        prefs.edit().putLong(KEY_PROMPTED_VERSION, versionCode).apply()
        return true
    }

    fun appVersionCode(context: Context): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older releases fall back to the deprecated int
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (_: Exception) {
        // If the package lookup fails, the code is 0, so every failing lookup shares one prompt.
        0L
    }
}
