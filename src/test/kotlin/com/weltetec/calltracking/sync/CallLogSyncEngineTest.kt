package com.weltetec.calltracking.sync

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.app.NotificationManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.EnrolledPhone
import com.weltetec.calltracking.recording.offMain
import com.weltetec.calltracking.stubs.StubServer
import com.weltetec.calltracking.sync.CallSyncStateStore.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CallLogSyncEngineTest {
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun eachStopRecordsItsCause() {
        val p = EnrolledPhone(server)
        val context = p.app
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        p.call("+15550160001", System.currentTimeMillis(), 30)
        // Applies the cause, runs one sync off the main thread and checks status, message and
        // pending count; mend undoes the cause for the next case.
        fun expect(status: Status, message: String?, pending: Int?, cause: () -> Unit, mend: () -> Unit = {}) {
            cause()
            assertEquals(status, offMain { CallLogSyncEngine.run(context) })
            val state = CallSyncStateStore.load(context)
            assertEquals(Triple(status, message, pending), Triple(state.status, state.statusMessage, state.pendingCount))
            mend()
        }
        fun refuse(status: Int, message: String) =
            server.failNextRequest("/api/v1/device/calls", status, """{"message":"$message"}""")

        // Server refusals keep the server's message and leave the one unsent call pending.
        expect(Status.RETRYING, "Maintenance", 1, { refuse(503, "Maintenance") })
        expect(Status.SERVER_REJECTED, "Bad batch", 1, { refuse(422, "Bad batch") })
        // Local stops happen before counting, so the pending count is null.
        expect(Status.PERMISSION_REQUIRED, "Call history permission is required.", null,
            { p.phone.denyPermissions(READ_CALL_LOG) }, { p.phone.grantPermissions(READ_CALL_LOG) })
        expect(Status.PERMISSION_REQUIRED, "Phone permission is required.", null,
            { p.phone.denyPermissions(READ_PHONE_STATE) }, { p.phone.grantPermissions(READ_PHONE_STATE) })
        expect(Status.BUSINESS_SIM_UNAVAILABLE, "The registered business SIM was not detected.", null,
            { p.phone.removeSim(p.sim) }, { p.phone.insertSim(p.sim) })
        expect(Status.NOTIFICATIONS_BLOCKED, "The call tracking status notification is blocked.", null,
            { notifications.setNotificationsEnabled(false) }, { notifications.setNotificationsEnabled(true) })
        // None of the stops sent the call; once every cause is mended it goes through.
        assertEquals(0, server.calls().size)
        expect(Status.UP_TO_DATE, null, 0, {})
        assertEquals(1, server.calls().size)

        // Neither cleared store is restored, so the last case runs with eligibility still cleared
        // and must still report NOT_ENROLLED.
        expect(Status.TRACKING_NOT_ALLOWED, "Call tracking has not been enabled on this device.", null,
            { context.getSharedPreferences("weltetec_tracking_eligibility", Context.MODE_PRIVATE).edit().clear().commit() })
        expect(Status.NOT_ENROLLED, "This device is not enrolled.", null,
            { context.getSharedPreferences("weltetec_device_credentials", Context.MODE_PRIVATE).edit().clear().commit() })
    }
}
