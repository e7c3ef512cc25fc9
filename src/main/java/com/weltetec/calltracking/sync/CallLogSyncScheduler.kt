package com.weltetec.calltracking.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

/**
 * Enqueues [CallLogSyncWorker] as the unique work [UNIQUE_WORK_NAME].
 */
object CallLogSyncScheduler {
    const val UNIQUE_WORK_NAME = "weltetec_call_log_sync"

    /**
     * Runs the call sync as soon as possible. A request made while a sync runs is appended
     * behind it, so calls logged after that sync read the call log are still sent; a chain
     * that failed or was cancelled is replaced.
     */
    fun scheduleNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<CallLogSyncWorker>()
            // Without expedited quota the sync still runs, as ordinary work.
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
