package com.weltetec.calltracking.recording

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingAutoSyncSchedulerTest {
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun theSyncWorkerUploadsTheMatchedRecordingAndCountsTheCallWithoutOne() {
        val device = EnrolledPhone(server)
        val now = System.currentTimeMillis()
        val recordedStart = now - 2 * HOUR
        // A 184 s call whose recording is modified at hang-up, 184 000 ms after the start.
        device.call("+15550161234", recordedStart, 184)
        // This call has no recording, so it must count under noRecordingTotal.
        device.call("+15550169876", now - HOUR, 62)
        // The server must know both calls before a recording can be attached to one of them.
        device.syncCalls()
        // Bytes 0, 1, 2, … wrapping at 256, so a truncated or reordered upload fails the array
        // comparison.
        val bytes = ByteArray(4096) { it.toByte() }
        device.phone.addRecording("Recordings/Call/", "Call_+15550161234.m4a", bytes, recordedStart + 184_000)

        RecordingAutoSyncScheduler.scheduleNow(device.app)
        // lastRunAtMillis stays null until a run is recorded, so this waits for the worker's run.
        idleUntil { RecordingBacklogStore.load(device.app).lastRunAtMillis != null }

        val uploaded = server.recordings().single()
        assertArrayEquals(bytes, uploaded.bytes)
        assertEquals("+15550161234", server.calls().single { it.publicId == uploaded.callPublicId }.phoneNumber)
        val backlog = RecordingBacklogStore.load(device.app)
        assertEquals(listOf(1, 1, 0, 0), listOf(backlog.uploadedTotal, backlog.noRecordingTotal, backlog.uncertainTotal, backlog.rejectedTotal))
        assertTrue(backlog.caughtUp)
        assertEquals(0, backlog.pendingCalls)
        val diagnostics = RecordingSyncDiagnosticsStore.load(device.app)!!
        assertEquals(RecordingSyncDiagnosticsStore.Outcome.SUCCESS, diagnostics.outcome)
        // One recording found, both calls considered, one upload.
        assertEquals(listOf(1, 2, 1), listOf(diagnostics.recordingsFound, diagnostics.callsConsidered, diagnostics.uploadedThisRun))
    }

    private companion object {
        const val HOUR = 60 * 60_000L
    }
}
