package com.weltetec.calltracking.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.sync.CallSyncStateStore.Snapshot
import com.weltetec.calltracking.sync.CallSyncStateStore.Status
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver.Identity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CallSyncStateStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun aCheckpointHoldsForItsScopeOnlyAndMovesForward() {
        val sim = Identity("com.android.phone/.Telephony", "8901")
        // A scope combines a SIM identity with a start time; changing either one selects a
        // separate checkpoint.
        fun checkpoint(identity: Identity, start: Long) =
            CallSyncStateStore.checkpoint(context, CallSyncStateStore.scopeOf(identity, start))
        val window = checkpoint(sim, 1_000L)
        val laterWindow = checkpoint(sim, 2_000L)
        val otherSim = checkpoint(sim.copy(phoneAccountId = "8902"), 1_000L)
        val all = { listOf(window, laterWindow, otherSim).map { it.load() } }

        // Advancing to zero stores zero and leaves the other scopes untouched.
        window.advance(0L)
        assertEquals(listOf(0L, 0L, 0L), all())
        window.advance(40L)
        // A checkpoint only moves forward: 25 after 40 keeps 40.
        window.advance(25L)
        assertEquals(listOf(40L, 0L, 0L), all())
        laterWindow.advance(7L)
        assertEquals(listOf(0L, 7L, 0L), all())
        otherSim.advance(9L)
        // reset brings a checkpoint back to zero, so a later advance may store a lower value.
        otherSim.reset()
        assertEquals(listOf(0L, 0L, 0L), all())
        otherSim.advance(3L)
        assertEquals(listOf(0L, 0L, 3L), all())
    }

    @Test fun resultsKeepTheLastFailureAndTheSkippedTotal() {
        val load = { CallSyncStateStore.load(context) }
        CallSyncStateStore.recordResult(context, Status.RETRYING, "Server down", 10L, pendingCount = 3, skippedUnsendable = 2)
        CallSyncStateStore.recordAttempt(context, 15L)
        CallSyncStateStore.recordResult(context, Status.UP_TO_DATE, null, 20L, confirmedCalls = 3, pendingCount = 0, skippedUnsendable = 1)
        // A success keeps the last failure's time and message; skipped calls add up across
        // results, 2 + 1 = 3.
        assertEquals(Snapshot(Status.UP_TO_DATE, null, 15L, 20L, 20L, 0, 10L, "Server down", 3), load())

        CallSyncStateStore.recordResult(context, Status.CATCHING_UP, null, 30L)
        // A result without a pending count clears it to null and leaves the other fields
        // unchanged.
        assertEquals(Snapshot(Status.CATCHING_UP, null, 15L, 20L, 20L, null, 10L, "Server down", 3), load())

        CallSyncStateStore.recordResult(context, Status.NOT_ENROLLED, null, 40L)
        // A failing status without a message records the status name as the failure message.
        assertEquals(40L to "NOT_ENROLLED", load().lastFailureAtMillis to load().lastFailureMessage)

        CallSyncStateStore.recordResult(context, Status.SERVER_REJECTED, "x".repeat(400), 50L, pendingCount = 2)
        // A 400-character message is cut to 300 in both the status and the last failure.
        assertEquals(Snapshot(Status.SERVER_REJECTED, "x".repeat(300), 15L, 20L, 20L, 2, 50L, "x".repeat(300), 3), load())
    }
}
