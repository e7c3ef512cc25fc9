package com.weltetec.calltracking.recording

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.weltetec.calltracking.calllog.TrackingEligibilityStore
import com.weltetec.calltracking.network.DeviceEnrollmentApi
import com.weltetec.calltracking.network.DeviceRegisteredNumberCheckApi
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.stubs.StubPhone
import com.weltetec.calltracking.stubs.StubServer
import com.weltetec.calltracking.sync.CallLogSyncEngine
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore
import java.util.concurrent.FutureTask
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper

/**
 * The phone as onboarding leaves it, for the recording tests: the business SIM in slot 0, the
 * device enrolled on [server], tracking started, the SIM binding verified by the server, the
 * call-log, phone, notification and audio permissions granted, and WorkManager started.
 */
internal class EnrolledPhone(val server: StubServer) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val phone = StubPhone.install()
    val sim = phone.addSim(0, NUMBER)
    val token: String

    /**
     * Order matters below: credentials must be enrolled and saved before the number check and
     * binding evidence can use them.
     */
    init {
        // Robolectric does not run WorkManager's start-up provider, and one made for an earlier
        // test's application would outlive it: each test gets its own.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        phone.grantPermissions(READ_CALL_LOG, READ_PHONE_STATE, READ_PHONE_NUMBERS, POST_NOTIFICATIONS, READ_MEDIA_AUDIO)
        // The registered number equals the SIM's number, so the later number check matches.
        server.addEmployee("EMP-1", "Maya Okafor", NUMBER)
        val code = server.issueEnrollmentCode("EMP-1")
        val enrolled = awaitMain<DeviceEnrollmentApi.EnrollmentResult> { DeviceEnrollmentApi.enroll(code, it) }
            as DeviceEnrollmentApi.EnrollmentResult.Success
        token = enrolled.deviceToken
        // Stored the way onboarding stores them, so workers started by the tests find the device's
        // credentials.
        DeviceCredentialStore.save(app, enrolled.devicePublicId, token, enrolled.employeeName, enrolled.employeeCode)
        TrackingEligibilityStore.save(app, 1_000L)
        OnboardingStateStore.saveBusinessSimSlot(app, 0)
        // With the SIM number sent, a match also verifies the number. The result is not checked
        // here.
        awaitMain<DeviceRegisteredNumberCheckApi.Result> { DeviceRegisteredNumberCheckApi.check(token, NUMBER, NUMBER, callback = it) }
        awaitMain<BusinessTelecomBindingCoordinator.Result> { BusinessTelecomBindingCoordinator.submitCurrentEvidence(app, it) }
    }

    /** A business call in the call log; returns its call-log id. */
    fun call(number: String, startedAt: Long, seconds: Long, name: String? = null, type: Int = CallLog.Calls.INCOMING_TYPE) =
        phone.addCall(sim, number, type, startedAt, seconds, name)

    /** The call sync, so the server holds the calls. */
    fun syncCalls() = offMain { CallLogSyncEngine.run(app) }

    companion object {
        const val NUMBER = "+15550104242"
    }
}

/** Idles the main looper (where results are posted) until [done], for at most 30 s. */
internal fun idleUntil(done: () -> Boolean) {
    // Wall-clock deadline: the loop also sleeps, so a count of idles would not bound the time.
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        // Fails the test instead of hanging when a result never arrives.
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        ShadowLooper.idleMainLooper()
        // Gives worker and network threads time to post their results before the next idle.
        Thread.sleep(10)
    }
}

/** Starts an asynchronous call and waits for the result it delivers. */
internal fun <T : Any> awaitMain(start: ((T) -> Unit) -> Unit): T {
    // T is non-null, so null can only mean nothing has been delivered yet. A later delivery
    // overwrites an earlier one.
    var result: T? = null
    // A callback made synchronously sets the result here, and the loop below then returns at once.
    start { result = it }
    idleUntil { result != null }
    return result!!
}

/** Runs a blocking call off the main thread while the main looper keeps delivering. */
internal fun <T> offMain(block: () -> T): T {
    // FutureTask keeps an exception from block, and get() rethrows it wrapped in
    // ExecutionException.
    val task = FutureTask(block)
    // A separate thread lets block wait on main-looper deliveries while this thread keeps idling
    // the looper.
    Thread(task).start()
    idleUntil { task.isDone }
    return task.get()
}

/**
 * For the Compose tests, outside their compose rule: applies state written outside composition (results
 * posted to the main thread), as Compose's snapshot manager does on a phone. Under Robolectric that one
 * stalls for good once a test ends with its dispatch still queued, and Compose would then never idle.
 */
class SnapshotWrites : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // Applies writes made before the rule started.
            Snapshot.sendApplyNotifications()
            val main = Handler(Looper.getMainLooper())
            // Every global write posts one apply to the main looper, so it takes effect the next
            // time the looper is idled.
            val writes = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
            try {
                base.evaluate()
            } finally {
                // Stops the posting when the test ends, so no apply stays queued for the next
                // test.
                writes.dispose()
            }
        }
    }
}
