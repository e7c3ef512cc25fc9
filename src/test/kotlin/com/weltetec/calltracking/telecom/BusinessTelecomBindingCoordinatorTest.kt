package com.weltetec.calltracking.telecom

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.network.DeviceEnrollmentApi
import com.weltetec.calltracking.network.DeviceEnrollmentApi.EnrollmentResult
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.stubs.StubPhone
import com.weltetec.calltracking.stubs.StubServer
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator.Result
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class BusinessTelecomBindingCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Registers employee E1 with the tracked number so enrollment codes can be issued.
     */
    private val server = StubServer.start().apply { addEmployee("E1", "Ann Lee", NUMBER) }
    private val phone = StubPhone.install()

    @After fun stop() = server.close()

    @Test fun localProblemsAnswerWithoutTheServer() {
        // Local checks run in this order: credentials, business SIM slot, phone permission, then a
        // SIM present in that slot.
        assertEquals(Result.NoDeviceCredentials, submit())
        signIn()
        assertEquals(Result.BusinessSimNotConfigured, submit())
        OnboardingStateStore.saveBusinessSimSlot(context, 0)
        assertEquals(Result.PermissionRequired, submit())
        phone.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(Result.TelecomUnavailable, submit())
        // None of these cases contacted a binding endpoint.
        assertTrue(server.requests().none { "binding" in it })
    }

    @Test fun serverAnswersDecideTheStoredBinding() {
        val device = signIn()
        phone.addSim(0, NUMBER)
        phone.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Each case starts from a verified binding with a stale fingerprint: "marked" stores the
        // current one, "kept" leaves the stale one, "cleared" drops the binding.
        listOf(
            "cleared" to { }, // no tracked number yet
            "marked" to { device.trackedNumber = NUMBER },
            "cleared" to { server.failNextRequest(EVIDENCE, 200, """{"ok":true,"tracked_number_binding":{"status":"pending"}}""") },
            "cleared" to { server.failNextRequest(EVIDENCE, 422, "{}") },
            "kept" to { server.failNextRequest(EVIDENCE, 503, "") },
            "cleared" to { server.revokeDevice(device.publicId) },
        ).forEach { (expected, prepare) ->
            OnboardingStateStore.markBusinessBindingVerified(context, 0, STALE)
            prepare()
            // Every case reports Submitted, so the outcome shows only in the stored binding.
            assertTrue(submit() is Result.Submitted)
            val stored = OnboardingStateStore.businessTelecomIdentityFingerprint(context)
            // The expected label doubles as the failure message; the binding stays verified unless
            // it was cleared.
            assertEquals(expected, expected != "cleared", OnboardingStateStore.isBusinessBindingVerified(context))
            when (expected) {
                "cleared" -> assertNull(stored)
                "kept" -> assertEquals(STALE, stored)
                else -> assertTrue(stored != null && stored != STALE)
            }
        }
    }

    @Test fun anotherCallAccountInTheSlotRevokesTheBinding() {
        signIn().trackedNumber = NUMBER
        val sim = phone.addSim(0, NUMBER)
        phone.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        OnboardingStateStore.saveBusinessSimSlot(context, 0)
        submit()
        // A submission with the tracked number on the server verifies the binding for the current
        // SIM.
        assertTrue(BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(context))

        // Without the permission or the SIM the binding cannot be checked, but it stays.
        phone.denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // Without permission the check fails, but the stored binding is kept, as shown after the
        // SIM is removed.
        assertFalse(BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(context))
        phone.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        phone.removeSim(sim)
        assertFalse(BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(context))
        assertTrue(OnboardingStateStore.isBusinessBindingVerified(context))

        // The new SIM has the same number but is a different call account, so the binding is
        // dropped and a notification with id 41003 is posted.
        phone.addSim(0, NUMBER)
        assertFalse(BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(context))
        assertFalse(OnboardingStateStore.isBusinessBindingVerified(context))
        assertNotNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(41003))
    }

    private fun submit(): Result = await { BusinessTelecomBindingCoordinator.submitCurrentEvidence(context, it) }

    private fun signIn(): StubServer.Device {
        val enrolled = await<EnrollmentResult> {
            DeviceEnrollmentApi.enroll(server.issueEnrollmentCode("E1"), it)
        } as EnrollmentResult.Success
        DeviceCredentialStore.save(context, enrolled.devicePublicId, enrolled.deviceToken, enrolled.employeeName, enrolled.employeeCode)
        return server.devices().single()
    }

    /**
     * Completion may be delivered through the main looper, so the loop idles it every 10 ms until
     * a value arrives or 20 s pass; a null result means nothing has been delivered yet.
     */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return result ?: error("timed out")
    }

    private companion object {
        const val NUMBER = "+15550104242"
        const val EVIDENCE = "/api/v1/device/binding/evidence"
        /**
         * "marked" cases must replace this fingerprint and "kept" cases must leave it unchanged.
         */
        val STALE = "f".repeat(64)
    }
}
