package com.weltetec.calltracking.recording

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.RecordingFolderScanner.RecordingFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingDiscoveryDeduplicatorTest {
    private fun file(id: Int, name: String, size: Long?, modified: Long?) =
        RecordingFile(Uri.parse("content://media/external/audio/media/$id"), name, "audio/mp4", size, modified, null)

    @Test fun onlyTheSameUriOrTheSameNameSizeAndTimeWithinFiveSecondsIsOneRecording() {
        val kept = file(1, "Call.m4a", 2_000, 10_000)
        // The same URI always merges. Otherwise names are compared trimmed and case-blind, sizes
        // must be equal, and times may differ by at most 5 000 ms. A null size or time keeps both
        // files.
        val merged = listOf(
            file(1, "other.m4a", 5, 99) to true,
            file(2, " call.M4A ", 2_000, 15_000) to true,
            file(2, "Call.m4a", 2_000, 4_999) to false,
            file(2, "Call.m4a", 2_001, 10_000) to false,
            file(2, "Call.m4a", null, 10_000) to false,
            file(2, "Call.m4a", 2_000, null) to false,
            file(2, "Other.m4a", 2_000, 10_000) to false,
        )
        assertEquals(
            merged.map { it.second },
            merged.map { (other, _) -> RecordingDiscoveryDeduplicator.deduplicate(listOf(kept, other)) == listOf(kept) },
        )
        val blankNames = listOf(file(3, " ", 2_000, 10_000), file(4, "", 2_000, 10_000), file(5, " ", 2_000, 10_000))
        // Blank names never merge, even with equal size and time.
        assertEquals(blankNames, RecordingDiscoveryDeduplicator.deduplicate(blankNames))
        val second = file(6, "Other.m4a", 1, 1)
        // The first file seen is kept and the input order holds. The CALL.m4a copy 2 000 ms later
        // is dropped.
        assertEquals(listOf(kept, second), RecordingDiscoveryDeduplicator.deduplicate(listOf(kept, second, file(7, "CALL.m4a", 2_000, 12_000))))
    }
}
