package com.weltetec.calltracking.recording

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.calllog.CallLogReader.CallDirection
import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord
import com.weltetec.calltracking.recording.RecordingCallMatcher.Confidence.HIGH
import com.weltetec.calltracking.recording.RecordingCallMatcher.Confidence.MEDIUM
import com.weltetec.calltracking.recording.RecordingFolderScanner.RecordingFile
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingCallMatcherTest {
    /**
     * Kept so the default zone can be restored after each test.
     */
    private val savedZone = TimeZone.getDefault()

    /** 2024-03-05 14:25:30 on the phone's clock (filename times are read in its zone). */
    private val t = LocalDateTime.of(2024, 3, 5, 14, 25, 30).atZone(ZoneId.of(ZONE)).toInstant().toEpochMilli()

    @Before fun phoneZone() = TimeZone.setDefault(TimeZone.getTimeZone(ZONE))

    @After fun restoreZone() = TimeZone.setDefault(savedZone)

    /**
     * The default folder, Music/, is not a call folder, and a null modified time means the file
     * has no time of its own.
     */
    private fun rec(name: String, modified: Long? = null, folder: String? = "Music/") =
        RecordingFile(Uri.parse("content://recordings/$name"), name, "audio/mp4", 1_000L, modified, folder)

    private fun call(
        id: Long,
        start: Long,
        seconds: Long = 0,
        number: String = PHONE,
        name: String? = null,
        direction: CallDirection = CallDirection.INCOMING,
    ) = LocalCallRecord(id, number, direction, start, seconds, "component", "account", name)

    private fun best(recording: RecordingFile, vararg calls: LocalCallRecord) =
        RecordingCallMatcher.match(listOf(recording), calls.toList()).matches.singleOrNull()

    @Test fun filenameTimesAreReadInEachRecorderFormatInThePhonesZone() {
        // A call at t for 20 s, its file saved at hang-up: only a filename time close to the call matches.
        val names = listOf(
            "20240305142530.m4a", "rec_20240305_142530.m4a", "240305-142530.amr",
            "Call_2403051425.m4a", "2024-03-05 14.25.30.mp3", "20241305142530.m4a",
        )
        // The formats cover four- and two-digit years and a name without seconds
        // (Call_2403051425). Month 13 makes the last name unreadable, so it gets no match.
        assertEquals(
            listOf(HIGH, HIGH, HIGH, HIGH, HIGH, null),
            names.map { best(rec(it, modified = t + 20_000), call(1, t, 20))?.confidence },
        )
    }

    @Test fun scoresDecideConfidenceAndDropWeakPairs() {
        val byPhone = "5550161234_20240305_142530.m4a"
        val byName = "Priya Nair 20240305_142530.m4a"
        val named = { start: Long -> call(1, start, number = "+15550169876", name = "Priya Nair") }
        // The byPhone name holds the number and time t. Calls 30 s and 120 s after t give HIGH 95
        // and MEDIUM 85, and 240 s is dropped. A modified time 4 min after the call start raises
        // the 120 s case back to HIGH 95, and one 1 min after start saves the 240 s case at HIGH
        // 75. A name-only match scores 75 at most.
        val cases = listOf(
            best(rec(byPhone), call(1, t + 30_000)) to (HIGH to 95),
            best(rec(byPhone), call(1, t + 120_000)) to (MEDIUM to 85),
            best(rec(byPhone, modified = t + 360_000), call(1, t + 120_000)) to (HIGH to 95),
            best(rec(byPhone, modified = t + 300_000), call(1, t + 240_000)) to (HIGH to 75),
            best(rec(byPhone), call(1, t + 240_000)) to null,
            best(rec(byName), named(t + 30_000)) to (HIGH to 75),
            best(rec(byName), named(t + 120_000)) to null,
            best(rec(byName, modified = t + 360_000), named(t + 120_000)) to (MEDIUM to 75),
        )
        assertEquals(cases.map { it.second }, cases.map { (match, _) -> match?.let { it.confidence to it.score } })
    }

    @Test fun anIdentityBackedCallOutranksACloserTimeOnlyCall() {
        val modified = t
        // This call ends 60 s before the file time (200 000 − 140 000 ms), but the number in the
        // filename decides.
        val byNumber = call(1, modified - 200_000, 140)
        // This call ends closer, 10 s before the file time, yet matches only on the folder and
        // time.
        val byFolderTime = call(2, modified - 100_000, 90, number = "+15550169876")
        // This call ends 40 s before the file time.
        val opaque = call(3, modified - 130_000, 90, number = "+15550163333")
        assertEquals(1L, best(rec("5550161234_rec.m4a", modified, "Recordings/Call/"), byFolderTime, byNumber)?.call?.callLogId)
        // Two time-only calls less than 10 points apart (75 and 70) leave the recording unmatched.
        assertEquals(null, best(rec("rec_0042.m4a", modified, "Recordings/Call/"), byFolderTime, opaque))
    }

    @Test fun aRunnerUpWithinTenPointsLeavesTheRecordingUnmatched() {
        val recording = rec("rec_20240305_142530.m4a", modified = t + 20_000)
        val exact = call(1, t, 20)
        // A 0 s call 40 s after the filename time scores within ten points of the exact call. One
        // 45 s before that time falls far enough behind.
        assertEquals(null, best(recording, exact, call(2, t + 40_000, number = "+15550169876")))
        assertEquals(1L, best(recording, exact, call(2, t - 45_000, number = "+15550169876"))?.call?.callLogId)
    }

    @Test fun missedCallsAreNeverMatched() {
        val missed = call(1, t, direction = CallDirection.MISSED)
        // Excluded even though the filename carries both the number and the time.
        val result = RecordingCallMatcher.match(listOf(rec("5550161234_20240305_142530.m4a", t)), listOf(missed))
        assertEquals(0, result.matches.size)
        assertEquals(listOf(missed), result.unmatchedCalls)
        assertEquals(1, result.unmatchedRecordings.size)
    }

    @Test fun anOpaqueFileMatchesOnlyInACallFolderSavedWithin45SecondsOfAnAnsweredCall() {
        val start = t
        val cases = listOf(
            Triple("Recordings/Call/", 40_000L, 30L) to (HIGH to 70),
            Triple("MIUI/sound_recorder/call_rec/", 10_000L, 30L) to (HIGH to 75),
            Triple("Recordings/Call/", 50_000L, 30L) to null,
            Triple("Recordings/Call/", 10_000L, 0L) to null,
            Triple("Music/", 10_000L, 30L) to null,
            Triple(null, 10_000L, 30L) to null,
        )
        assertEquals(
            cases.map { it.second },
            cases.map { (case, _) ->
                val (folder, afterHangUp, seconds) = case
                // The file time is the hang-up plus afterHangUp. In Recordings/Call/, 40 s after a
                // 30 s call scores 70 and 50 s scores nothing. A 0 s call never matches, and
                // neither does Music/ or a null folder.
                best(rec("rec_0042.m4a", start + seconds * 1000 + afterHangUp, folder), call(1, start, seconds))
                    ?.let { it.confidence to it.score }
            },
        )
    }

    private companion object {
        const val ZONE = "Asia/Kolkata"
        const val PHONE = "+15550161234"
    }
}
