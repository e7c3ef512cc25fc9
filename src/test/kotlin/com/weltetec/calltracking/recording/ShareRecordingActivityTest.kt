package com.weltetec.calltracking.recording

import android.content.Intent
import android.provider.CallLog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class ShareRecordingActivityTest {
    @get:Rule(order = 0) val writes = SnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun aSharedRecordingIsAttachedOnceAndA429PausesTheNextAttach() {
        val device = EnrolledPhone(server)
        val now = System.currentTimeMillis()
        device.call("+15550161234", now - 3 * HOUR, 184, name = "Priya Nair")
        device.call("+15550169876", now - 2 * HOUR, 62, name = "Omar Haddad")
        // A missed call with no duration is not offered as a target.
        device.call("+15550165555", now - HOUR, 0, name = "Missed Caller", type = CallLog.Calls.MISSED_TYPE)
        device.syncCalls()
        val bytes = ByteArray(2048) { 7 }
        // The file's time is the end of Priya's 184 s call, which makes that call the match.
        val recording = device.phone.addRecording("Recordings/Call/", "priya.m4a", bytes, now - 3 * HOUR + 184_000)
        val share = Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, recording.mediaUri)

        // The share carries the media URI, not the document URI used in direct uploads.
        val first = Robolectric.buildActivity(ShareRecordingActivity::class.java, share).setup()
        showsText("Priya Nair")
        compose.onNodeWithText("Missed Caller").assertDoesNotExist()
        compose.onNodeWithText("Priya Nair").performClick()
        compose.onNodeWithText("Attach recording to this call").performClick()
        showsText("Recording attached to the call.")
        val stored = server.recordings().single()
        // The server receives the file's exact bytes and original name, attached to the call with
        // Priya's number.
        assertArrayEquals(bytes, stored.bytes)
        assertEquals("priya.m4a", stored.filename)
        assertEquals("+15550161234", server.calls().single { it.publicId == stored.callPublicId }.phoneNumber)
        // The first activity is torn down before the same share is opened again.
        first.pause().stop().destroy()

        // Shared again: the call shows its recording as uploaded.
        Robolectric.buildActivity(ShareRecordingActivity::class.java, share).setup()
        // Matched as a substring because the label only contains this phrase.
        showsText("recording already uploaded", substring = true)

        // Makes the next upload answer 429 with a 120 s Retry-After.
        server.failNextRecordingUpload(429, retryAfterSeconds = 120)
        compose.onNodeWithText("Omar Haddad").performClick()
        compose.onNodeWithText("Attach recording to this call").performClick()
        showsText("Too many recording uploads. Please wait and try again.")
        // The second attempt falls inside the pause, so it is answered locally without sending a
        // request.
        val requests = server.requests().size
        compose.onNodeWithText("Attach recording to this call").performClick()
        showsText("Too many recording uploads. Please wait and try again.")
        assertEquals(requests, server.requests().size)
        // Only Priya's recording is stored; Omar's call never received an upload.
        assertEquals(1, server.recordings().size)
    }

    /**
     * Polls the UI until some node shows the text, since uploads finish off the main thread.
     */
    private fun showsText(text: String, substring: Boolean = false) =
        idleUntil { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val HOUR = 60 * 60_000L
    }
}
