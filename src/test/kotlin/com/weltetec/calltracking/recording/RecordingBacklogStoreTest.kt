package com.weltetec.calltracking.recording

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.RecordingBacklogEngine.Outcome
import com.weltetec.calltracking.recording.RecordingBacklogEngine.RunResult
import com.weltetec.calltracking.recording.RecordingBacklogEngine.Waiting
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingBacklogStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun totals() = RecordingBacklogStore.load(app).run { listOf(uploadedTotal, noRecordingTotal, uncertainTotal, rejectedTotal) }

    @Test fun eachScopeHasAForwardOnlyCursorAndANewScopeStartsItsTotalsAgain() {
        val account = Identity("com.android.phone/.TelephonyConnectionService", "8901")
        // A scope is an account plus a second value. Changing either the value (2 000) or the
        // account id gives a separate cursor starting at 0.
        val scope = RecordingBacklogStore.scopeOf(account, 1_000)
        val restarted = RecordingBacklogStore.scopeOf(account, 2_000)
        val otherSim = RecordingBacklogStore.scopeOf(account.copy(phoneAccountId = "8902"), 1_000)
        assertEquals(null, RecordingBacklogStore.load(app).lastRunAtMillis)

        val cursor = RecordingBacklogStore.cursor(app, scope)
        cursor.advance(5)
        cursor.advance(3)
        // advance(3) after advance(5) leaves 5: a cursor never moves back.
        assertEquals(5L, cursor.load())
        assertEquals(listOf(0L, 0L), listOf(restarted, otherSim).map { RecordingBacklogStore.cursor(app, it).load() })

        // Totals add up across runs: 2+1, 1+0, 0+1 and 1+0 give 3, 1, 1, 1.
        RecordingBacklogStore.recordRun(app, RunResult(Outcome.CAUGHT_UP, Waiting.NOTHING, 2, 1, 0, 1), pendingCalls = 4, nowMillis = 50)
        RecordingBacklogStore.recordRun(app, RunResult(Outcome.MORE_PENDING, Waiting.RECORDING, 1, 0, 1, 0), pendingCalls = null, nowMillis = 60)
        // A zero id under another scope changes nothing.
        RecordingBacklogStore.cursor(app, otherSim).advance(0)
        assertEquals(5L, cursor.load())
        val snapshot = RecordingBacklogStore.load(app)
        assertEquals(listOf(3, 1, 1, 1), totals())
        // pendingCalls, waiting and lastRunAtMillis come from the latest run alone, so the null
        // replaces the earlier 4.
        assertEquals(listOf(null, Waiting.RECORDING, 60L), listOf(snapshot.pendingCalls, snapshot.waiting, snapshot.lastRunAtMillis))
        assertFalse(snapshot.caughtUp)

        // Advancing another scope past 0 replaces the stored one: the first scope's cursor reads 0
        // again and all totals restart at 0.
        RecordingBacklogStore.cursor(app, restarted).advance(2)
        assertEquals(listOf(0L, 2L), listOf(cursor.load(), RecordingBacklogStore.resolvedThroughId(app, restarted)))
        assertEquals(listOf(0, 0, 0, 0), totals())
    }
}
