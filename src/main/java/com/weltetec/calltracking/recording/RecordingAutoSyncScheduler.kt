package com.weltetec.calltracking.recording

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.weltetec.calltracking.compliance.MonitoringServiceController
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queues the recording sync worker as one unique chain of work. A request made while a run is
 * going is appended after it rather than dropped, so a call that ended during the run is still
 * looked at.
 */
object RecordingAutoSyncScheduler {
    /**
     * Both methods use this one name, so every request joins the same chain.
     */
    private const val WORK_NAME = "weltetec_recording_sync"

    /** How soon to look again for a recording the phone may still be saving. */
    private const val RECORDING_RECHECK_DELAY_MS = 2 * 60 * 1000L

    /** How soon to retry after a network or server failure. */
    private const val NETWORK_RETRY_DELAY_MS = 5 * 60 * 1000L

    /** Runs the recording sync as soon as possible. */
    fun scheduleNow(context: Context) {
        // Expedited when quota allows; otherwise it runs as ordinary work instead of being
        // refused.
        val request = OneTimeWorkRequestBuilder<RecordingSyncWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // Appends after running work. If the previous work failed or was cancelled, it starts a
        // new chain instead of inheriting that failure.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Queues the next pass the engine asked for, after the running one. The delay counts from
     * when the running pass finishes.
     */
    internal fun scheduleNextPass(context: Context, result: RecordingBacklogEngine.RunResult) {
        // Any other outcome ends the chain until the next scheduleNow.
        if (result.outcome != RecordingBacklogEngine.Outcome.MORE_PENDING) return
        val nowMillis = System.currentTimeMillis()
        val delayMillis = when (result.waiting) {
            RecordingBacklogEngine.Waiting.RECORDING -> RECORDING_RECHECK_DELAY_MS
            RecordingBacklogEngine.Waiting.RATE_LIMIT ->
                ((RecordingUploadGate.rateLimitedUntil(context) ?: nowMillis) - nowMillis).coerceAtLeast(0L)
            RecordingBacklogEngine.Waiting.NETWORK -> NETWORK_RETRY_DELAY_MS
            // The run stopped at its own limit; the next pass can start right away.
            else -> 0L
        }
        // Not expedited, because WorkManager refuses an initial delay on expedited work.
        val request = OneTimeWorkRequestBuilder<RecordingSyncWorker>()
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}

/**
 * Runs one [RecordingBacklogEngine] pass and queues the next one when the engine asks for it.
 * Always succeeds, so work appended after it in the chain still runs.
 */
class RecordingSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The engine blocks, so it runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            RecordingBacklogEngine.run(applicationContext)
        }
        RecordingAutoSyncScheduler.scheduleNextPass(applicationContext, result)
        // A failure result would also fail every request appended after this one.
        return Result.success()
    }

    /** Shown while the pass runs as expedited work on releases before Android 12. */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        MonitoringServiceController.syncForegroundInfo(applicationContext)
}
