package com.weltetec.calltracking.ui.dashboard

import android.Manifest
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.provider.CallLog.Calls
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.MainActivity
import com.weltetec.calltracking.calllog.TrackingEligibilityStore
import com.weltetec.calltracking.network.DeviceEnrollmentApi
import com.weltetec.calltracking.network.DeviceRegisteredNumberCheckApi
import com.weltetec.calltracking.recording.RecordingFolderStore
import com.weltetec.calltracking.recording.SnapshotWrites
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.stubs.StubPhone
import com.weltetec.calltracking.stubs.StubServer
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The dashboard as MainActivity opens it after onboarding, on a phone with business calls. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class DashboardScreenTest {
    private lateinit var rule: ComposeTestRule
    private var effects: TestDispatcher? = null

    @get:Rule(order = 0) val writes = SnapshotWrites()

    /**
     * The calls test runs effects through a dispatcher the main thread drives, so its Save toast is
     * shown on the main thread as on a phone (by default a test resumes them on the IO thread).
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = TestRule { base, description ->
        if (description.methodName.startsWith("calls")) effects = StandardTestDispatcher()
        rule = createEmptyComposeRule(effects ?: EmptyCoroutineContext)
        rule.apply(base, description)
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now()
    private lateinit var server: StubServer
    private lateinit var phone: StubPhone
    private lateinit var sim: StubPhone.Sim
    private lateinit var deviceId: String
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // The Team tab reads WorkManager. Robolectric does not run its start-up provider, and one made for an
        // earlier test's application would outlive it: each test gets its own.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        server = StubServer.start()
        server.addEmployee("EMP-7", "Maya Okafor", "+1 555 010 4242")
        phone = StubPhone.install()
        sim = phone.addSim(0, "+15550104242")
        val personal = phone.addSim(1, "+15550107788")
        phone.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS)
        // Onboarding as the flow leaves it: enrolled, SIM 1 chosen, number checked, call account bound.
        val enrolled = await<DeviceEnrollmentApi.EnrollmentResult> {
            DeviceEnrollmentApi.enroll(server.issueEnrollmentCode("EMP-7"), it)
        } as DeviceEnrollmentApi.EnrollmentResult.Success
        deviceId = enrolled.devicePublicId
        DeviceCredentialStore.save(app, deviceId, enrolled.deviceToken, enrolled.employeeName, enrolled.employeeCode)
        OnboardingStateStore.saveBusinessSimSlot(app, 0)
        await<DeviceRegisteredNumberCheckApi.Result> {
            DeviceRegisteredNumberCheckApi.check(enrolled.deviceToken, "+1 555 010 4242", selectedSimPhoneNumber = "+15550104242", callback = it)
        }
        OnboardingStateStore.markBusinessNumberVerified(app)
        await<BusinessTelecomBindingCoordinator.Result> { BusinessTelecomBindingCoordinator.submitCurrentEvidence(app, it) }
        assertTrue(OnboardingStateStore.isBusinessBindingVerified(app))
        TrackingEligibilityStore.save(app, at(today.minusDays(60)))
        OnboardingStateStore.markComplete(app)

        phone.addCall(sim, "+15550161234", Calls.INCOMING_TYPE, at(today, 9), 184, "Priya Nair")
        phone.addCall(sim, "+15550165555", Calls.MISSED_TYPE, at(today, 10), 0)
        phone.addCall(sim, "+15550169876", Calls.OUTGOING_TYPE, at(today.minusDays(1)), 62)
        phone.addCall(sim, "+1 555-016-1234", Calls.OUTGOING_TYPE, at(today.minusDays(40)), 0)
        phone.addCall(personal, "+15550162020", Calls.INCOMING_TYPE, at(today, 11), 305)
    }

    @After fun tearDown() {
        scenario?.close()
        server.close()
    }

    @Test fun homeShowsHealthRecordingSummaryUpdateAndAnalytics() {
        server.publishUpdate(2, "1.1.0", ByteArray(100))
        launch()
        listOf("Tracking is active", "Waiting for the first call sync.", "Call recordings",
            "Waiting for the first call recording.", "Update available: v1.1.0").forEach(::waitFor)
        waitFor("2 calls · 1 answered · 3m talk")
        rule.onNodeWithText("Yesterday").performClick()
        waitFor("1 call · 1 answered · 1m talk")
        rule.onNodeWithText("All Time").performClick()
        waitFor("4 calls · 2 answered · 4m talk")
        rule.onNodeWithText("View analytics").performScrollTo().performClick()
        waitFor("Analytics")
    }

    @Test fun callsListFiltersActsPlaysSavesAndReloads() {
        val bytes = ByteArray(4000) { it.toByte() }
        phone.addRecording("Recordings/Call/", "Priya Nair 15550161234.m4a", bytes, at(today, 9) + 184_000)
        assertTrue(RecordingFolderStore.save(app, phone.folderTreeUri("Recordings/Call")))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65_000, 0) }
        launch()
        rule.onNodeWithText("Calls").performClick()
        listOf("Priya Nair", "+15550161234", "+15550165555", "+15550169876", "+1 555-016-1234").forEach(::waitFor)
        assertShown("+15550162020", false)
        rule.onNodeWithText("Missed").performClick()
        waitFor("+15550165555")
        assertShown("Priya Nair", false)
        // A new call in the call log shows after the debounce.
        phone.addCall(sim, "+15550163333", Calls.MISSED_TYPE, at(today.minusDays(1), 8), 0)
        ShadowLooper.idleMainLooper()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("+15550163333")

        rule.onNodeWithText("Incoming").performClick()
        waitFor("Priya Nair")
        assertShown("+15550169876", false)
        shadowOf(app).clearNextStartedActivities()
        listOf("Call" to "android.intent.action.DIAL tel:%2B15550161234",
            "SMS" to "android.intent.action.SENDTO smsto:%2B15550161234",
            "WhatsApp" to "android.intent.action.VIEW https://wa.me/15550161234").forEach { (button, started) ->
            rule.onNodeWithText(button).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(started, "${intent.action} ${intent.data}")
        }
        waitFor("Play recording")
        rule.onNodeWithText("Play recording").performClick()
        waitFor("0:00 / 1:05")
        rule.onNodeWithText("Save").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Recording saved to Downloads" }
        assertArrayEquals(bytes, File(phone.storage, "Download/Priya Nair 15550161234.m4a").readBytes())

        phone.denyPermissions(Manifest.permission.READ_CALL_LOG)
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Call history permission is required to show business calls.")
    }

    @Test fun analyticsCountsCallsInsideThePeriod() {
        launch()
        waitFor("2 calls · 1 answered · 3m talk")
        rule.onNodeWithText("View analytics").performScrollTo().performClick()
        waitFor("Analytics")
        // Total, incoming, outgoing, missed, not picked up, unique clients, connected.
        assertEquals("2 1 0 1 0 2 1", counts())
        assertEquals("0h 3m 4s", metric("Call Duration"))
        rule.onNodeWithText("Yesterday").performClick()
        assertEquals("1 0 1 0 0 1 1", counts())
        assertEquals("0h 1m 2s", metric("Outgoing Duration"))
        rule.onNodeWithText("Week").performClick()
        assertEquals(if (today.dayOfWeek == DayOfWeek.MONDAY) "2" else "3", metric("Total Calls"))
        rule.onNodeWithText("Month").performClick()
        assertEquals(if (today.dayOfMonth == 1) "2" else "3", metric("Total Calls"))

        rule.onNodeWithText("Custom").performClick()
        assertEquals("2", metric("Total Calls"))
        pickDate("From", today.minusDays(40))
        assertEquals("4 1 2 1 1 3 2", counts())
        pickDate("To", today.minusDays(1))
        assertEquals("2 0 2 0 1 2 1", counts())

        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("View analytics")
    }

    @Test fun teamVerifiesServerAndSendsHeartbeat() {
        launch()
        rule.onNodeWithText("Team").performClick()
        listOf("Device connected", "Maya Okafor", "EMP-7").forEach(::waitFor)
        rule.onNodeWithText("Verify server connection").performScrollTo().performClick()
        waitFor("Server connection verified.")
        rule.onNodeWithText("Send heartbeat now").performScrollTo().performClick()
        waitFor("Heartbeat sent successfully.")
        assertEquals(listOf(deviceId to "1.0.0"), server.heartbeats().map { it.devicePublicId to it.appVersion })

        server.revokeDevice(deviceId)
        rule.onNodeWithText("Verify server connection").performScrollTo().performClick()
        waitFor("This device is no longer authorized.")
    }

    @Test fun moreOpensSettingsAndBackgroundSetupPromptedOncePerVersion() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        launch()
        waitFor("Tracking is active")
        assertShown("Done", false)
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Call recording sync").performClick()
        waitFor("Call Recording Sync")
        rule.onNodeWithText("← Back").performClick()
        rule.onNodeWithText("Background sync setup").performClick()
        waitFor("Done")
        rule.onNodeWithText("Done").performClick()
        assertShown("Done", false)
        scenario!!.close()

        // Without the exemption the next launch prompts once; the launch after it does not.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        launch()
        waitFor("Done")
        rule.onNodeWithText("Done").performClick()
        scenario!!.close()
        launch()
        waitFor("Tracking is active")
        assertShown("Done", false)
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun at(date: LocalDate, hour: Int = 9) =
        date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun pickDate(button: String, date: LocalDate) {
        rule.onNodeWithText(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        rule.waitForIdle()
    }

    private fun counts() = listOf("Total Calls", "Incoming", "Outgoing", "Missed", "Not Picked Up by Client",
        "Unique Clients", "Connected Calls").joinToString(" ") { metric(it) }

    /** A metric card's value: the text beside its "<symbol> <label>" text. */
    private fun metric(label: String): String =
        rule.onNode(SemanticsMatcher(label) { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.endsWith(" $label") }
        }).onSiblings().onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].single().text

    private fun assertShown(text: String, shown: Boolean) {
        ShadowLooper.idleMainLooper()
        assertEquals(text, shown, rule.onAllNodes(SemanticsMatcher("text $text") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text }
        }).fetchSemanticsNodes().isNotEmpty())
    }

    private fun waitFor(text: String) = waitUntil(text) {
        rule.onAllNodes(SemanticsMatcher("text $text") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text }
        }).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitUntil(what: String = "", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            effects?.scheduler?.runCurrent()
            Thread.sleep(10)
        }
    }

    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        waitUntil { result != null }
        return result!!
    }
}
