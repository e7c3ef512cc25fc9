package com.weltetec.calltracking.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.weltetec.calltracking.compliance.MonitoringServiceController
import com.weltetec.calltracking.network.NetworkRetryPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one [CallLogSyncEngine] pass. Only a transient failure
 * ([CallSyncStateStore.Status.RETRYING]) is retried, as often as
 * [NetworkRetryPolicy] allows; every other stop waits for the next call-log
 * change or a manual sync.
 */
class CallLogSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The engine blocks while a batch is uploaded, so it runs on the IO dispatcher.
        val status = withContext(Dispatchers.IO) { CallLogSyncEngine.run(applicationContext) }
        return when {
            status == CallSyncStateStore.Status.UP_TO_DATE -> Result.success()
            NetworkRetryPolicy.shouldRetry(
                runAttemptCount,
                retryable = status == CallSyncStateStore.Status.RETRYING,
            ) -> Result.retry()
            else -> Result.failure()
        }
    }

    /** Shown when WorkManager runs this expedited work as a foreground service (before API 31). */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        MonitoringServiceController.syncForegroundInfo(applicationContext)
}
