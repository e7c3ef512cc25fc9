package com.weltetec.calltracking.sync

import android.provider.CallLog.Calls
import androidx.core.content.contentValuesOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.weltetec.calltracking.recording.EnrolledPhone
import com.weltetec.calltracking.recording.idleUntil
import com.weltetec.calltracking.stubs.StubPhone
import com.weltetec.calltracking.stubs.StubServer
import com.weltetec.calltracking.sync.CallSyncStateStore.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CallLogSyncWorkerTest {
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun sendsBusinessCallsAfterTheCheckpoint() {
        val p = EnrolledPhone(server)
        val personal = p.phone.addSim(1, "+15550107788")
        val start = System.currentTimeMillis()
        fun call(n: Int, sim: StubPhone.Sim = p.sim) =
            p.phone.addCall(sim, "+1555016%04d".format(n), Calls.OUTGOING_TYPE, start + n * 1000L, 30)
        // Counts only successful batch posts to the calls endpoint.
        val batches = { server.requests().count { it == "POST calltracking.example/api/v1/device/calls 200" } }
        // Queues a sync and waits until every run of the unique work has finished before reading
        // the stored state.
        fun sync(): CallSyncStateStore.Snapshot {
            CallLogSyncScheduler.scheduleNow(p.app)
            val work = WorkManager.getInstance(p.app)
            idleUntil {
                work.getWorkInfosForUniqueWork(CallLogSyncScheduler.UNIQUE_WORK_NAME).get()
                    .let { infos -> infos.isNotEmpty() && infos.all { it.state.isFinished } }
            }
            return CallSyncStateStore.load(p.app)
        }

        // 119 business calls (two batches) and, among them, one on the personal SIM.
        val business = (1..120).mapNotNull { n -> call(n, if (n == 60) personal else p.sim).takeIf { n != 60 } }
        var state = sync()
        assertEquals(Status.UP_TO_DATE to 0, state.status to state.pendingCount)
        assertEquals(business, server.calls().map { it.sourceCallLogId })
        // The call on the personal SIM is never sent.
        assertEquals(2, batches())

        // A rerun with nothing new posts no batch.
        sync()
        assertEquals(2, batches())
        val next = call(121)
        sync()
        // A single new call goes out in a third batch of its own.
        assertEquals(3 to next, batches() to server.calls().last().sourceCallLogId)

        // The call log is cleared and its ids start again below the checkpoint.
        val resolver = p.app.contentResolver
        resolver.delete(Calls.CONTENT_URI, null, null)
        val account = p.sim.phoneAccount
        // The phone account fields tie this row to the business SIM, so it is in scope.
        resolver.insert(
            Calls.CONTENT_URI,
            contentValuesOf(
                Calls._ID to 1L, Calls.NUMBER to "+15550169999", Calls.TYPE to Calls.INCOMING_TYPE,
                Calls.DATE to start + 500_000L, Calls.DURATION to 12L,
                Calls.PHONE_ACCOUNT_COMPONENT_NAME to account.componentName.flattenToString(),
                Calls.PHONE_ACCOUNT_ID to account.id,
            ),
        )
        sync()
        // The call with id 1, below the checkpoint, is still sent, found by its start time.
        assertEquals(start + 500_000L, server.calls().last().startedAtMillis)

        server.revokeDevice(server.devices().single().publicId)
        call(200)
        state = sync()
        // After revocation the new call stays pending, and the server total stays at 119 + 1 + 1 =
        // 121.
        assertEquals(Status.DEVICE_REVOKED to 1, state.status to state.pendingCount)
        assertEquals(121, server.calls().size)
    }
}
