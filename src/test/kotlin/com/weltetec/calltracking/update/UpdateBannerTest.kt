package com.weltetec.calltracking.update

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.SnapshotWrites
import com.weltetec.calltracking.recording.idleUntil
import com.weltetec.calltracking.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateBannerTest {
    @get:Rule(order = 0) val writes = SnapshotWrites()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun offersOnlyANewerBuildAndHandsItToTheInstaller() {
        val apk = ByteArray(70_000) { (it * 31).toByte() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        var second by mutableStateOf(false)
        fun show(text: String) = idleUntil { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

        server.publishUpdate(1, "1.0.0", apk)
        activity.setContent {
            UpdateBanner()
            if (second) UpdateBanner()
        }
        idleUntil { server.requests().any { it.endsWith("android-version.json 200") } }
        server.publishUpdate(2, "1.1.0", apk, notes = "Faster sync")
        second = true
        show("Update available: v1.1.0")
        // The first banner was answered with the running build's own versionCode (1): it shows nothing.
        rule.onAllNodes(hasText("Update available", substring = true)).assertCountEquals(1)
        rule.onNodeWithText("Faster sync").assertExists()
        rule.onNodeWithText("Download").performClick()
        show("Open Settings")
        rule.onNodeWithText("Open Settings").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${activity.packageName}", settings.action to settings.dataString)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Install").performClick()
        show("Update downloaded. Tap to install.")
        rule.onNodeWithText("Install").performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals("${activity.packageName}.fileprovider", install.data?.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }
}
