package com.weltetec.calltracking.recording

import android.content.Context
import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.calllog.TrackingEligibilityStore
import com.weltetec.calltracking.compliance.MonitoringServiceController
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.sync.CallbackAwait
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver

/**
 * Background reconciliation of business calls with the phone's call recordings. Each run walks
 * the calls after the persisted cursor, matches them against the recordings found on the phone,
 * uploads the confident matches and moves the cursor through every call it resolved.
 */
object RecordingBacklogEngine {

    /** Calls read from the log per page. */
    private const val PAGE_SIZE = 100

    /** Calls considered in one run; the rest wait for the next pass. */
    private const val MAX_CALLS_PER_RUN = 300

    /** Uploads in one run; more confident matches than this ask for another pass. */
    private const val MAX_UPLOADS_PER_RUN = 10

    /** Recordings stamped up to this long before the earliest call are still looked at. */
    private const val LOOKBACK_MARGIN_MS = 10 * 60 * 1000L

    /** The upload client gives up after 150 s; the wait allows a little more. */
    private const val UPLOAD_TIMEOUT_MS = 160_000L

    /** Newest calls looked at when counting answered calls without a recording. */
    private const val RECENT_CALLS_FOR_CAPABILITY = 20

    /** The persisted "resolved through" call-log id, one per phone account and tracking start. */
    interface Cursor {
        fun load(): Long
        fun advance(throughId: Long)
    }

    enum class Outcome {
        /** Every call after the cursor is resolved. */
        CAUGHT_UP,

        /** Another pass is needed: see [RunResult.waiting], or NOTHING when the run's limit was hit. */
        MORE_PENDING,

        /** Uploads are paused by the server's storage failure until the pause ends or is cleared. */
        PAUSED,

        /** The run could not start or continue until something is set up again. */
        BLOCKED,
    }

    /** What the run stopped for. */
    enum class Waiting {
        NOTHING,
        /** A call ended recently and its recording may not be saved yet. */
        RECORDING,
        /** An upload failed on the network or the server, timed out, or the gate was busy. */
        NETWORK,
        RATE_LIMIT,
        STORAGE,
        /** No media permission or folder, the folder access was lost, or the scan failed. */
        RECORDING_ACCESS,
        /** Call log, phone or notification permission is missing. */
        PERMISSION,
        /** The call log could not be read. */
        CALL_LOG,
        /** Not signed in, signed out by the server, no tracking start, or the business SIM is not verified. */
        SETUP,
    }

    data class RunResult(
        val outcome: Outcome,
        val waiting: Waiting,
        val uploaded: Int,
        val noRecording: Int,
        val uncertain: Int,
        val rejected: Int,
    )

    /** Answered calls, the only ones a recording can exist for. */
    fun expectsRecording(call: CallLogReader.LocalCallRecord): Boolean =
        call.direction != CallLogReader.CallDirection.MISSED && call.durationSeconds > 0L

    /**
     * One reconciliation run; blocking, so call it off the main thread. Runs are serialized, so two
     * workers never walk the same calls at once.
     */
    @Synchronized
    fun run(context: Context): RunResult {
        val appContext = context.applicationContext
        val nowMillis = System.currentTimeMillis()

        if (DeviceCredentialStore.load(appContext) == null) {
            return blocked(appContext, Waiting.SETUP, RecordingSyncDiagnosticsStore.Outcome.NO_CREDENTIALS, nowMillis)
        }
        val trackingStartAtMillis = TrackingEligibilityStore.load(appContext)
            ?: return blocked(appContext, Waiting.SETUP, RecordingSyncDiagnosticsStore.Outcome.TRACKING_NOT_ALLOWED, nowMillis)
        if (!MonitoringServiceController.requiredPermissionsGranted(appContext)) {
            return blocked(appContext, Waiting.PERMISSION, RecordingSyncDiagnosticsStore.Outcome.MONITORING_PERMISSION_MISSING, nowMillis)
        }
        if (!BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(appContext)) {
            return blocked(appContext, Waiting.SETUP, RecordingSyncDiagnosticsStore.Outcome.TELECOM_NOT_VERIFIED, nowMillis)
        }
        val identity = when (val resolved = CallLogReader.resolveBusinessIdentity(appContext)) {
            is CallLogReader.IdentityResult.Success -> resolved.identity
            CallLogReader.IdentityResult.PermissionRequired ->
                return blocked(appContext, Waiting.PERMISSION, RecordingSyncDiagnosticsStore.Outcome.MONITORING_PERMISSION_MISSING, nowMillis)
            is CallLogReader.IdentityResult.Failure ->
                return blocked(appContext, Waiting.SETUP, RecordingSyncDiagnosticsStore.Outcome.TELECOM_NOT_VERIFIED, nowMillis)
        }

        // Either discovery path is enough: the media store, or the picked folder while its grant
        // holds. With neither, no call is resolved, since every one would look unrecorded.
        val mediaAvailable = RecordingMediaStoreScanner.hasReadPermission(appContext)
        val storedFolder = RecordingFolderStore.load(appContext)
        val folderUri = storedFolder?.takeIf { RecordingFolderStore.hasPersistedReadAccess(appContext, it) }
        if (!mediaAvailable && folderUri == null) {
            val outcome = if (storedFolder != null) {
                RecordingSyncDiagnosticsStore.Outcome.FOLDER_ACCESS_LOST
            } else {
                RecordingSyncDiagnosticsStore.Outcome.MEDIA_AUDIO_PERMISSION_REQUIRED
            }
            return blocked(appContext, Waiting.RECORDING_ACCESS, outcome, nowMillis)
        }

        val cursor = RecordingBacklogStore.cursor(appContext, RecordingBacklogStore.scopeOf(identity, trackingStartAtMillis))

        // The calls after the cursor, in call-log id order, up to the run's limit.
        val calls = mutableListOf<CallLogReader.LocalCallRecord>()
        var scannedThroughId = cursor.load()
        var reachedEnd = false
        while (!reachedEnd && calls.size < MAX_CALLS_PER_RUN) {
            when (val page = CallLogReader.readPageAfterId(appContext, identity, trackingStartAtMillis, scannedThroughId, PAGE_SIZE)) {
                is CallLogReader.PageResult.Success -> {
                    calls += page.page.calls
                    scannedThroughId = page.page.scannedThroughId
                    reachedEnd = page.page.reachedEnd
                }
                CallLogReader.PageResult.PermissionRequired ->
                    return blocked(appContext, Waiting.PERMISSION, RecordingSyncDiagnosticsStore.Outcome.MONITORING_PERMISSION_MISSING, nowMillis)
                is CallLogReader.PageResult.Failure ->
                    return blocked(appContext, Waiting.CALL_LOG, RecordingSyncDiagnosticsStore.Outcome.SCAN_FAILED, nowMillis)
            }
        }

        // Recordings are looked for only from shortly before the earliest of these calls. A
        // truncated media scan keeps the newest files, so calls older than the oldest file kept
        // are not fully searched.
        var recordings = emptyList<RecordingFolderScanner.RecordingFile>()
        var searchCompleteFromMillis = Long.MIN_VALUE
        if (calls.isNotEmpty()) {
            val fromMillis = calls.minOf { it.startedAtMillis } - LOOKBACK_MARGIN_MS
            val discovered = mutableListOf<RecordingFolderScanner.RecordingFile>()
            if (mediaAvailable) {
                when (val scanned = RecordingMediaStoreScanner.scanWindow(appContext, fromMillis, nowMillis)) {
                    is RecordingMediaStoreScanner.ScanResult.Success -> {
                        discovered += scanned.files
                        if (scanned.truncated) {
                            searchCompleteFromMillis = scanned.files.minOfOrNull { it.lastModifiedMillis ?: Long.MAX_VALUE } ?: Long.MAX_VALUE
                        }
                    }
                    RecordingMediaStoreScanner.ScanResult.PermissionRequired ->
                        return blocked(appContext, Waiting.RECORDING_ACCESS, RecordingSyncDiagnosticsStore.Outcome.MEDIA_AUDIO_PERMISSION_REQUIRED, nowMillis)
                    is RecordingMediaStoreScanner.ScanResult.Failure ->
                        return blocked(appContext, Waiting.RECORDING_ACCESS, RecordingSyncDiagnosticsStore.Outcome.SCAN_FAILED, nowMillis)
                }
            }
            if (folderUri != null) {
                when (val scanned = RecordingFolderScanner.scan(appContext, folderUri)) {
                    // Files without a time are kept; the matcher decides on them.
                    is RecordingFolderScanner.ScanResult.Success ->
                        discovered += scanned.files.filter { (it.lastModifiedMillis ?: fromMillis) >= fromMillis }
                    RecordingFolderScanner.ScanResult.AccessUnavailable ->
                        return blocked(appContext, Waiting.RECORDING_ACCESS, RecordingSyncDiagnosticsStore.Outcome.FOLDER_ACCESS_LOST, nowMillis)
                    is RecordingFolderScanner.ScanResult.Failure ->
                        return blocked(appContext, Waiting.RECORDING_ACCESS, RecordingSyncDiagnosticsStore.Outcome.SCAN_FAILED, nowMillis)
                }
            }
            // The same file can be listed by both the media store and the folder.
            recordings = RecordingDiscoveryDeduplicator.deduplicate(discovered)
        }

        val matchResult = RecordingCallMatcher.match(recordings, calls)
        val bestMatches = matchResult.matches.associateBy { it.call.callLogId to it.call.startedAtMillis }
        fun matchOf(call: CallLogReader.LocalCallRecord) = bestMatches[call.callLogId to call.startedAtMillis]
        fun alreadyUploaded(call: CallLogReader.LocalCallRecord) =
            RecordingUploadStateStore.callHasUploadedRecording(appContext, call.callLogId, call.startedAtMillis)

        val pendingSafeUploads = calls.count { call ->
            expectsRecording(call) && matchOf(call)?.confidence == RecordingCallMatcher.Confidence.HIGH && !alreadyUploaded(call)
        }

        var uploaded = 0
        var noRecording = 0
        var uncertain = 0
        var rejected = 0
        var waiting = Waiting.NOTHING
        var transientFailure = false
        var storageBlocked = false
        var unauthenticated = false
        var lastUploadFailure: String? = null
        var diagnosticsOutcome: RecordingSyncDiagnosticsStore.Outcome? = null
        // The cursor moves through every call before the first one left unresolved.
        var resolvedThroughId = scannedThroughId

        walk@ for (call in calls) {
            // Missed and unanswered calls have nothing to find, and a call that already has a
            // recording on the server is done.
            if (!expectsRecording(call) || alreadyUploaded(call)) continue
            val match = matchOf(call)
            val action = RecordingResyncTargetSelector.decide(
                call = RecordingResyncTargetSelector.CallAvailability.FOUND,
                callMayStillBeRecording = RecordingRetryPolicy.mayStillBeRecording(call, nowMillis),
                searchComplete = call.startedAtMillis >= searchCompleteFromMillis,
                bestConfidence = match?.confidence,
                alreadyUploadedLocally = false,
                serverReportedDuplicateRecently = false,
            )
            when (action) {
                RecordingResyncTargetSelector.Action.UPLOAD -> {
                    val recording = requireNotNull(match).recording
                    val rejectedAt = RecordingUploadStateStore.rejectedAtMillis(
                        appContext, call.callLogId, call.startedAtMillis, recording.uri,
                    )
                    if (RecordingUploadFailurePolicy.isInRejectionCooldown(rejectedAt, nowMillis)) {
                        rejected++
                        continue@walk
                    }
                    if (uploaded >= MAX_UPLOADS_PER_RUN) {
                        resolvedThroughId = call.callLogId - 1
                        break@walk
                    }
                    val (admission, result) = RecordingUploadGate.withUploadSlot(appContext) {
                        CallbackAwait.await<RecordingUploadApi.UploadResult>(UPLOAD_TIMEOUT_MS) { complete ->
                            RecordingUploadController.upload(
                                appContext,
                                call.callLogId,
                                call.startedAtMillis,
                                recording.uri,
                                recording.displayName,
                                recording.mimeType,
                                recording.sizeBytes,
                                complete,
                            )
                        }
                    }
                    when (admission) {
                        RecordingUploadGate.Admission.GRANTED -> when (result) {
                            is RecordingUploadApi.UploadResult.Success -> {
                                RecordingUploadStateStore.markUploaded(
                                    appContext, call.callLogId, call.startedAtMillis, recording.uri,
                                )
                                uploaded++
                                continue@walk
                            }
                            is RecordingUploadApi.UploadResult.Failure -> {
                                lastUploadFailure = result.message
                                when (result.kind) {
                                    RecordingUploadFailurePolicy.Kind.REJECTED -> {
                                        RecordingUploadStateStore.markRejected(
                                            appContext, call.callLogId, call.startedAtMillis, recording.uri, nowMillis,
                                        )
                                        rejected++
                                        continue@walk
                                    }
                                    RecordingUploadFailurePolicy.Kind.TRANSIENT -> waiting = Waiting.NETWORK
                                    RecordingUploadFailurePolicy.Kind.RATE_LIMITED -> {
                                        RecordingUploadGate.onRateLimited(appContext, result.retryAfterSeconds)
                                        waiting = Waiting.RATE_LIMIT
                                        diagnosticsOutcome = RecordingSyncDiagnosticsStore.Outcome.UPLOADS_RATE_LIMITED
                                    }
                                    RecordingUploadFailurePolicy.Kind.STORAGE_BLOCKED -> {
                                        RecordingUploadGate.onStorageBlocked(appContext, result.message)
                                        waiting = Waiting.STORAGE
                                        storageBlocked = true
                                        diagnosticsOutcome = RecordingSyncDiagnosticsStore.Outcome.STORAGE_BLOCKED
                                    }
                                }
                                transientFailure = RecordingUploadFailurePolicy.isRetryable(result.kind)
                            }
                            RecordingUploadApi.UploadResult.Unauthenticated -> {
                                waiting = Waiting.SETUP
                                unauthenticated = true
                                diagnosticsOutcome = RecordingSyncDiagnosticsStore.Outcome.PROFILE_UNAUTHENTICATED
                            }
                            // No answer within the wait.
                            null -> {
                                lastUploadFailure = "The recording upload timed out."
                                waiting = Waiting.NETWORK
                                transientFailure = true
                            }
                        }
                        RecordingUploadGate.Admission.RATE_LIMITED -> {
                            waiting = Waiting.RATE_LIMIT
                            transientFailure = true
                            diagnosticsOutcome = RecordingSyncDiagnosticsStore.Outcome.UPLOADS_RATE_LIMITED
                        }
                        RecordingUploadGate.Admission.STORAGE_BLOCKED -> {
                            lastUploadFailure = RecordingUploadGate.storageBlockMessage(appContext)
                            waiting = Waiting.STORAGE
                            storageBlocked = true
                            diagnosticsOutcome = RecordingSyncDiagnosticsStore.Outcome.STORAGE_BLOCKED
                        }
                        // Another upload (a shared recording) holds the gate.
                        RecordingUploadGate.Admission.BUSY -> {
                            waiting = Waiting.NETWORK
                            transientFailure = true
                        }
                    }
                    // Every path that reaches here left this call unresolved.
                    resolvedThroughId = call.callLogId - 1
                    break@walk
                }
                RecordingResyncTargetSelector.Action.WAIT_FOR_RECORDING -> {
                    waiting = Waiting.RECORDING
                    resolvedThroughId = call.callLogId - 1
                    break@walk
                }
                RecordingResyncTargetSelector.Action.REPORT_NOT_FOUND -> noRecording++
                // A match below HIGH, or a search that could not cover the call.
                RecordingResyncTargetSelector.Action.PENDING_UNCERTAIN_MATCH,
                RecordingResyncTargetSelector.Action.PENDING_SEARCH_INCOMPLETE,
                RecordingResyncTargetSelector.Action.PENDING_NOT_BUSINESS_SIM,
                RecordingResyncTargetSelector.Action.PENDING_SERVER_HAS_RECORDING -> uncertain++
            }
        }
        cursor.advance(resolvedThroughId)

        val awaitingRecording = RecordingRetryPolicy.awaitingRecording(
            calls.filter { call ->
                matchOf(call)?.confidence != RecordingCallMatcher.Confidence.HIGH && !alreadyUploaded(call)
            },
            nowMillis,
        )
        val anotherPass = RecordingRetryPolicy.needsAnotherPass(
            awaitingRecording = awaitingRecording,
            transientFailure = transientFailure,
            pendingSafeUploadCount = pendingSafeUploads,
            maximumUploadsPerRun = MAX_UPLOADS_PER_RUN,
        ) || !reachedEnd
        val outcome = when {
            unauthenticated -> Outcome.BLOCKED
            storageBlocked -> Outcome.PAUSED
            anotherPass -> Outcome.MORE_PENDING
            else -> Outcome.CAUGHT_UP
        }
        val result = RunResult(outcome, waiting, uploaded, noRecording, uncertain, rejected)

        RecordingSyncDiagnosticsStore.recordOutcome(
            appContext,
            outcome = diagnosticsOutcome ?: when {
                calls.isEmpty() -> RecordingSyncDiagnosticsStore.Outcome.NO_CALLS_FOUND
                recordings.isEmpty() -> RecordingSyncDiagnosticsStore.Outcome.NO_RECORDINGS_FOUND
                else -> RecordingSyncDiagnosticsStore.Outcome.SUCCESS
            },
            recordingsFound = recordings.size,
            callsConsidered = calls.size,
            uploadedThisRun = uploaded,
            deferredMediumConfidence = matchResult.matches.count { it.confidence == RecordingCallMatcher.Confidence.MEDIUM },
            unmatchedSampleNames = matchResult.unmatchedRecordings.map { it.displayName },
            unmatchedCount = matchResult.unmatchedRecordings.size,
            retryScheduled = outcome == Outcome.MORE_PENDING,
            awaitingRecording = awaitingRecording,
            lastUploadFailure = lastUploadFailure,
        )
        val resolvedThrough = cursor.load()
        RecordingBacklogStore.recordRun(
            appContext,
            result,
            pendingCalls = CallLogReader.countEligibleAfterId(
                appContext, identity, trackingStartAtMillis, resolvedThrough, ::expectsRecording,
            ),
            nowMillis = nowMillis,
        )
        RecordingCapabilityMonitor.update(
            appContext,
            answeredWithoutRecording(appContext, identity, trackingStartAtMillis, resolvedThrough),
        )
        return result
    }

    /**
     * The newest resolved answered calls in a row that have no uploaded recording, or null when
     * the call log cannot be read (the monitor then keeps its stored count).
     */
    private fun answeredWithoutRecording(
        context: Context,
        identity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        resolvedThroughId: Long,
    ): Int? {
        val newestFirst = CallLogReader.readNewestAfterId(
            context, identity, trackingStartAtMillis, 0L, RECENT_CALLS_FOR_CAPABILITY,
        ) ?: return null
        return newestFirst
            .filter { expectsRecording(it) && it.callLogId <= resolvedThroughId }
            .takeWhile { !RecordingUploadStateStore.callHasUploadedRecording(context, it.callLogId, it.startedAtMillis) }
            .size
    }

    /** Records a run that could not reach the calls; the stored pending count becomes unknown. */
    private fun blocked(
        context: Context,
        waiting: Waiting,
        diagnosticsOutcome: RecordingSyncDiagnosticsStore.Outcome,
        nowMillis: Long,
    ): RunResult {
        val result = RunResult(Outcome.BLOCKED, waiting, 0, 0, 0, 0)
        RecordingSyncDiagnosticsStore.recordOutcome(context, diagnosticsOutcome)
        RecordingBacklogStore.recordRun(context, result, pendingCalls = null, nowMillis = nowMillis)
        return result
    }
}
