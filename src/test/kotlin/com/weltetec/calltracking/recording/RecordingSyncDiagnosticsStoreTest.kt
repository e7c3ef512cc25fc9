package com.weltetec.calltracking.recording

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.RecordingSyncDiagnosticsStore.Outcome
import com.weltetec.calltracking.recording.RecordingSyncDiagnosticsStore.ResyncSummary
import com.weltetec.calltracking.recording.RecordingSyncDiagnosticsStore.SyncDiagnostics
import com.weltetec.calltracking.recording.RecordingSyncDiagnosticsStore.decode
import com.weltetec.calltracking.recording.RecordingSyncDiagnosticsStore.encode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Uses the process-wide application context, so stored diagnostics from one test can be seen by
 * the next.
 */
@RunWith(AndroidJUnit4::class)
class RecordingSyncDiagnosticsStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test fun everyFieldSurvivesEncoding() {
        val full = SyncDiagnostics(
            1_700_000_000_000, Outcome.UPLOADS_RATE_LIMITED, 4, 9, 2, 1, 3, listOf("a.m4a", "b.m4a"),
            retryScheduled = true, awaitingRecording = true, lastUploadFailure = "Too many uploads.",
            resync = ResyncSummary(1, 2, 3, 4, 5, 6, 7, 8, 9),
        )
        // Covers the empty cases together: no sample names, no failure text and an all-default
        // resync summary.
        val sparse = full.copy(unmatchedSampleNames = emptyList(), lastUploadFailure = null, resync = ResyncSummary())
        // An empty failure text must come back as "" and not as null.
        val emptyFailure = full.copy(lastUploadFailure = "")
        assertEquals(listOf(full, sparse, emptyFailure), listOf(full, sparse, emptyFailure).map { decode(encode(it)) })
    }

    @Test fun badStoredDataReadsAsNoDiagnosticsAndMissingCountsAsZero() {
        assertNull(RecordingSyncDiagnosticsStore.load(app))
        // Unparseable text, missing fields, a non-numeric ranAtMillis and an unknown outcome name
        // each decode to no diagnostics at all.
        val bad = listOf("not json", "{}", """{"ranAtMillis":5}""", """{"ranAtMillis":"soon","outcome":"SUCCESS"}""",
            """{"ranAtMillis":5,"outcome":"RETIRED_OUTCOME"}""")
        assertEquals(bad.map { null }, bad.map(::decode))
        // Once ranAtMillis and outcome are valid, a wrongly typed list reads as empty and absent
        // counts read as zero.
        assertEquals(
            SyncDiagnostics(5, Outcome.SUCCESS, 0, 0, 0, 0, 0, emptyList()),
            decode("""{"ranAtMillis":5,"outcome":"SUCCESS","unmatchedSampleNames":"none"}"""),
        )
    }

    @Test fun aRunKeepsTenSampleNamesAndTheLastConfirmedUploadOutlivesLaterRuns() {
        RecordingSyncDiagnosticsStore.recordOutcome(
            app, Outcome.NO_CALLS_FOUND, unmatchedSampleNames = (1..12).map { "r$it.m4a" }, lastUploadFailure = "x".repeat(400),
        )
        val stored = RecordingSyncDiagnosticsStore.load(app)!!
        // Twelve names keep only ten samples, while unmatchedCount still reports all twelve; a
        // 400-character failure is cut to 300.
        assertEquals(listOf(10, 12, 300), listOf(stored.unmatchedSampleNames.size, stored.unmatchedCount, stored.lastUploadFailure!!.length))
        // A run that uploaded nothing confirms no upload.
        assertNull(RecordingSyncDiagnosticsStore.lastUploadConfirmedAtMillis(app))

        RecordingSyncDiagnosticsStore.recordOutcome(app, Outcome.SUCCESS, resync = ResyncSummary(requested = 1, uploaded = 1))
        // The SUCCESS run that uploaded one recording sets the confirmation time to its own
        // ranAtMillis.
        val confirmed = RecordingSyncDiagnosticsStore.load(app)!!.ranAtMillis
        RecordingSyncDiagnosticsStore.recordOutcome(app, Outcome.NO_RECORDINGS_FOUND)
        // A later run without uploads leaves the earlier confirmation in place.
        assertEquals(confirmed, RecordingSyncDiagnosticsStore.lastUploadConfirmedAtMillis(app))
    }
}
