/*
 * Runs the update check and the APK download on new background threads and reports results through
 * one shared main-looper Handler. The check compares the manifest's versionCode with the installed
 * build, and the download hands off to AppUpdateInstaller.downloadApk and maps its result. Each
 * call starts its own thread, and nothing stops two checks or downloads from running at once.
 */
package com.weltetec.calltracking.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

object AppUpdateController {

    sealed interface CheckResult {
        data object UpToDate : CheckResult
        data class UpdateAvailable(val manifest: AppUpdateApi.UpdateManifest) : CheckResult
        data object CheckFailed : CheckResult
    }

    sealed interface DownloadOutcome {
        data class Ready(val apkFile: File) : DownloadOutcome
        data object Failed : DownloadOutcome
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Checks the published manifest and compares its versionCode against the
     * currently installed build. Always invokes [callback] on the main thread.
     */
    fun checkForUpdate(context: Context, callback: (CheckResult) -> Unit) {
        // The background thread keeps only the application context, not the context the caller
        // passed in.
        val appContext = context.applicationContext
        Thread {
            val outcome = when (val result = AppUpdateApi.fetchLatest()) {
                is AppUpdateApi.ManifestResult.Success -> {
                    // The comparison is strict: a manifest versionCode of 42 against an installed
                    // 42 gives UpToDate, while 43 gives UpdateAvailable.
                    if (result.manifest.versionCode > currentVersionCode(appContext)) {
                        CheckResult.UpdateAvailable(result.manifest)
                    } else {
                        CheckResult.UpToDate
                    }
                }
                AppUpdateApi.ManifestResult.Failure -> CheckResult.CheckFailed
            }
            // The result is computed on the worker thread and only the callback is posted, so
            // callers can touch UI from it.
            mainHandler.post { callback(outcome) }
        }.start()
    }

    /**
     * Downloads the APK for [apkUrl] and reports the result on the main thread.
     */
    fun downloadUpdate(context: Context, apkUrl: String, callback: (DownloadOutcome) -> Unit) {
        val appContext = context.applicationContext
        Thread {
            val outcome: DownloadOutcome = when (val download = AppUpdateInstaller.downloadApk(appContext, apkUrl)) {
                is AppUpdateInstaller.DownloadResult.Success -> DownloadOutcome.Ready(download.apkFile)
                AppUpdateInstaller.DownloadResult.Failure -> DownloadOutcome.Failed
            }
            mainHandler.post { callback(outcome) }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(context: Context): Int {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long code, so any major version in the
                // high bits is dropped.
                info.longVersionCode.toInt()
            } else {
                info.versionCode
            }
        } catch (_: PackageManager.NameNotFoundException) {
            Int.MAX_VALUE // never offer an update if the running build can't be identified
        }
    }
}
