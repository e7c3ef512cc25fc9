package com.weltetec.calltracking.sync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.calllog.TrackingEligibilityStore
import com.weltetec.calltracking.compliance.MonitoringServiceController
import com.weltetec.calltracking.network.DeviceCallSyncApi
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver

/**
 * Sends the business-SIM calls that follow the confirmed checkpoint to the
 * server, one page of the call log at a time, and records in
 * [CallSyncStateStore] where the run left off.
 *
 * The checkpoint only moves past a page once the server has confirmed it, so a
 * run that stops early resumes at the first unconfirmed call.
 */
object CallLogSyncEngine {
    /** Calls sent in one request. */
    private const val BATCH_SIZE = 100

    /** Longer than the upload client's connect, write and read timeouts together. */
    private const val UPLOAD_TIMEOUT_MILLIS = 60_000L

    private const val PHONE_PERMISSION_MESSAGE = "Phone permission is required."
    private const val CALL_LOG_PERMISSION_MESSAGE = "Call history permission is required."
    private const val CALL_LOG_UNREADABLE_MESSAGE = "Unable to read call history."

    /** The highest call-log row id the server has confirmed, for one scope. */
    interface Checkpoint {
        fun load(): Long
        fun advance(throughId: Long)
        fun reset()
    }

    /**
     * One sync run. Blocks while a batch is uploaded, so it must not run on the
     * main thread. Returns the status it recorded; [CallSyncStateStore.Status.RETRYING]
     * is the only one a later retry of the run may clear.
     */
    fun run(context: Context): CallSyncStateStore.Status {
        val appContext = context.applicationContext
        CallSyncStateStore.recordAttempt(appContext, System.currentTimeMillis())

        // A failure reading the credentials counts as not enrolled.
        val credentials = try {
            DeviceCredentialStore.load(appContext)
        } catch (_: Exception) {
            null
        } ?: return finish(appContext, CallSyncStateStore.Status.NOT_ENROLLED, "This device is not enrolled.")

        val trackingStartAtMillis = TrackingEligibilityStore.load(appContext)
            ?: return finish(
                appContext,
                CallSyncStateStore.Status.TRACKING_NOT_ALLOWED,
                "Call tracking has not been enabled on this device.",
            )

        // Calls are only synchronized while the status notification can tell the user so.
        if (MonitoringServiceController.isStatusNotificationBlocked(appContext)) {
            return finish(
                appContext,
                CallSyncStateStore.Status.NOTIFICATIONS_BLOCKED,
                "The call tracking status notification is blocked.",
            )
        }

        // The sync pauses while the registered business SIM is changed or missing, as
        // BusinessSimAlert tells the user.
        when (BusinessTelecomBindingCoordinator.currentBindingStatus(appContext)) {
            BusinessTelecomBindingCoordinator.BindingStatus.VERIFIED -> Unit
            BusinessTelecomBindingCoordinator.BindingStatus.PERMISSION_REQUIRED ->
                return finish(appContext, CallSyncStateStore.Status.PERMISSION_REQUIRED, PHONE_PERMISSION_MESSAGE)
            BusinessTelecomBindingCoordinator.BindingStatus.NOT_CONFIGURED ->
                return finish(
                    appContext,
                    CallSyncStateStore.Status.BUSINESS_SIM_UNAVAILABLE,
                    "The business SIM has not been verified.",
                )
            BusinessTelecomBindingCoordinator.BindingStatus.SIM_CHANGED ->
                return finish(
                    appContext,
                    CallSyncStateStore.Status.BUSINESS_SIM_UNAVAILABLE,
                    "The business SIM in this phone is different from the one registered.",
                )
            BusinessTelecomBindingCoordinator.BindingStatus.SIM_MISSING ->
                return finish(
                    appContext,
                    CallSyncStateStore.Status.BUSINESS_SIM_UNAVAILABLE,
                    "The registered business SIM was not detected.",
                )
        }

        val identity = when (val resolved = CallLogReader.resolveBusinessIdentity(appContext)) {
            is CallLogReader.IdentityResult.Success -> resolved.identity
            CallLogReader.IdentityResult.PermissionRequired ->
                return finish(appContext, CallSyncStateStore.Status.PERMISSION_REQUIRED, PHONE_PERMISSION_MESSAGE)
            is CallLogReader.IdentityResult.Failure ->
                return finish(appContext, CallSyncStateStore.Status.BUSINESS_SIM_UNAVAILABLE, resolved.message)
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return finish(appContext, CallSyncStateStore.Status.PERMISSION_REQUIRED, CALL_LOG_PERMISSION_MESSAGE)
        }

        val checkpoint = CallSyncStateStore.checkpoint(
            appContext,
            CallSyncStateStore.scopeOf(identity, trackingStartAtMillis),
        )

        val maxRowId = CallLogReader.maxRowId(appContext)
            ?: return finish(appContext, CallSyncStateStore.Status.CALL_LOG_UNREADABLE, CALL_LOG_UNREADABLE_MESSAGE)
        CallSyncStateStore.saveObservedMaxRowId(appContext, maxRowId)
        // A newest row below the checkpoint means the call log was cleared or replaced and its ids
        // start again lower down; keeping the checkpoint would skip every call up to it.
        if (maxRowId < checkpoint.load()) checkpoint.reset()

        while (true) {
            val page = when (
                val result = CallLogReader.readPageAfterId(
                    appContext,
                    identity,
                    trackingStartAtMillis,
                    checkpoint.load(),
                    BATCH_SIZE,
                )
            ) {
                is CallLogReader.PageResult.Success -> result.page
                CallLogReader.PageResult.PermissionRequired ->
                    return finish(appContext, CallSyncStateStore.Status.PERMISSION_REQUIRED, CALL_LOG_PERMISSION_MESSAGE)
                is CallLogReader.PageResult.Failure ->
                    return finishWithPending(
                        appContext,
                        CallSyncStateStore.Status.CALL_LOG_UNREADABLE,
                        result.message,
                        identity,
                        trackingStartAtMillis,
                        checkpoint,
                    )
            }

            val (sendable, unsendable) = page.calls.partition(::isSendable)
            var confirmed = 0
            if (sendable.isNotEmpty()) {
                // A null result means the server did not answer in time, which is transient.
                val upload = CallbackAwait.await<DeviceCallSyncApi.UploadResult>(UPLOAD_TIMEOUT_MILLIS) { complete ->
                    DeviceCallSyncApi.upload(credentials.deviceToken, sendable, complete)
                } ?: DeviceCallSyncApi.UploadResult.Failure("The server did not answer in time.", retryable = true)

                when (upload) {
                    is DeviceCallSyncApi.UploadResult.Success -> confirmed = upload.accepted
                    DeviceCallSyncApi.UploadResult.Unauthenticated ->
                        return finishWithPending(
                            appContext,
                            CallSyncStateStore.Status.DEVICE_REVOKED,
                            "This device is no longer authorized.",
                            identity,
                            trackingStartAtMillis,
                            checkpoint,
                        )
                    is DeviceCallSyncApi.UploadResult.Failure ->
                        return finishWithPending(
                            appContext,
                            if (upload.retryable) {
                                CallSyncStateStore.Status.RETRYING
                            } else {
                                CallSyncStateStore.Status.SERVER_REJECTED
                            },
                            upload.message,
                            identity,
                            trackingStartAtMillis,
                            checkpoint,
                        )
                }
            }

            // The page is confirmed (or held nothing sendable), so the checkpoint moves past every
            // row it scanned, ineligible and unsendable rows included.
            checkpoint.advance(page.scannedThroughId)
            val done = page.reachedEnd
            CallSyncStateStore.recordResult(
                appContext,
                if (done) CallSyncStateStore.Status.UP_TO_DATE else CallSyncStateStore.Status.CATCHING_UP,
                null,
                System.currentTimeMillis(),
                confirmedCalls = confirmed,
                pendingCount = if (done) 0 else pendingCount(appContext, identity, trackingStartAtMillis, checkpoint),
                skippedUnsendable = unsendable.size,
            )
            if (done) return CallSyncStateStore.Status.UP_TO_DATE
        }
    }

    /**
     * A call the server can take: a real row id and start time and a duration
     * that is not negative. Other calls are skipped and counted as unsendable.
     */
    private fun isSendable(call: CallLogReader.LocalCallRecord): Boolean =
        call.callLogId > 0L && call.startedAtMillis > 0L && call.durationSeconds >= 0L

    private fun pendingCount(
        context: Context,
        identity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        checkpoint: Checkpoint,
    ): Int? = CallLogReader.countEligibleAfterId(
        context,
        identity,
        trackingStartAtMillis,
        checkpoint.load(),
        ::isSendable,
    )

    /** Records a stop once the business identity is known, with the calls still waiting. */
    private fun finishWithPending(
        context: Context,
        status: CallSyncStateStore.Status,
        message: String,
        identity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        checkpoint: Checkpoint,
    ): CallSyncStateStore.Status = finish(
        context,
        status,
        message,
        pendingCount(context, identity, trackingStartAtMillis, checkpoint),
    )

    /** Records a stop; without a business identity the pending count cannot be known. */
    private fun finish(
        context: Context,
        status: CallSyncStateStore.Status,
        message: String,
        pendingCount: Int? = null,
    ): CallSyncStateStore.Status {
        CallSyncStateStore.recordResult(
            context,
            status,
            message,
            System.currentTimeMillis(),
            pendingCount = pendingCount,
        )
        return status
    }
}
