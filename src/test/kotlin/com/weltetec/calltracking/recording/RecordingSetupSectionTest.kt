package com.weltetec.calltracking.recording

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.MainActivity
import com.weltetec.calltracking.stubs.StubServer
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
class RecordingSetupSectionTest {
    /**
     * Order 0 wraps the compose rule, so writes are applied for its whole lifetime.
     */
    @get:Rule(order = 0) val writes = SnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun aPickedFolderIsScannedMatchedToACallAndPlayed() {
        val device = EnrolledPhone(server)
        OnboardingStateStore.markComplete(device.app)
        val now = System.currentTimeMillis()
        val start = now - 2 * 60 * 60_000L
        device.call("+15550161234", start, 184)
        device.call("+15550169876", now - 60 * 60_000L, 62)
        // Kept out of the media store, so only a scan of the picked folder can find these files.
        device.phone.addRecording("Recordings/Call/", "Call +1 555 016 1234.m4a", ByteArray(512), start + 184_000, inMediaStore = false)
        // The mp3 is hours older than any call and stays unmatched. The .txt is not compatible, so
        // two recordings count.
        device.phone.addRecording("Recordings/Call/", "voice note.mp3", ByteArray(256), now - 5 * 60 * 60_000L, inMediaStore = false)
        device.phone.addRecording("Recordings/Call/", "notes.txt", ByteArray(16), start, inMediaStore = false)
        // Every recording reports a 60 s duration so that playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        // A "Done" prompt may or may not be shown; it is dismissed only when present.
        if (compose.onAllNodes(hasText("Done")).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Team").performClick()
        compose.onNodeWithText("Status: Not configured").performScrollTo()
        compose.onNodeWithText("Select recording folder").performScrollTo().performClick()

        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val picked = Intent().setData(device.phone.folderTreeUri("Recordings/Call"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // Returns the picked tree with a persistable read grant, as the document picker does.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        showsText("Recording folder is ready. 1 recording matched to a call.")
        for (line in listOf("Status: Configured", "Compatible recordings found: 2", "Matched recordings: 1",
            "Unmatched recordings: 1", "+15550161234", "Call +1 555 016 1234.m4a", "HIGH confidence")) {
            compose.onNodeWithText(line).assertExists()
        }

        compose.onNodeWithText("Play recording").performScrollTo().performClick()
        showsText("Playing recording.")
        compose.onNodeWithText("Stop recording").assertExists()
    }

    @Test fun aFolderPickedWhileAScanRunsIsScannedInsteadOfShowingTheOldResults() {
        val device = EnrolledPhone(server)
        OnboardingStateStore.markComplete(device.app)
        val start = System.currentTimeMillis() - 60 * 60_000L
        device.call("+15550161234", start, 184)
        device.phone.addRecording("Recordings/Call/", "Call +1 555 016 1234.m4a", ByteArray(512), start + 184_000, inMediaStore = false)
        device.phone.addRecording("Recordings/Other/", "memo.mp3", ByteArray(256), start - 5 * 60 * 60_000L, inMediaStore = false)
        device.phone.addRecording("Recordings/Other/", "memo 2.mp3", ByteArray(256), start - 5 * 60 * 60_000L, inMediaStore = false)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        if (compose.onAllNodes(hasText("Done")).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Team").performClick()
        val folderButton = compose.onNodeWithText("Select recording folder").performScrollTo().fetchSemanticsNode()
        fun pick(path: String) {
            // Calling the click action directly skips the compose rule's idling, so the first
            // folder's scan stays undelivered.
            folderButton.config[SemanticsActions.OnClick].action!!()
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(device.phone.folderTreeUri(path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        }
        // The second folder is picked before the main looper delivers the first folder's scan.
        pick("Recordings/Call")
        pick("Recordings/Other")
        // Only the Other folder has two compatible files, so a count of 2 shows its scan rather
        // than the first folder's single file.
        showsText("Compatible recordings found: 2")
        compose.onNodeWithText("Status: Configured").assertExists()
    }

    private fun showsText(text: String) =
        idleUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
