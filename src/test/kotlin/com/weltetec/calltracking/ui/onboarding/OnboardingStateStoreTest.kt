package com.weltetec.calltracking.ui.onboarding

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingStateStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val fingerprint = "0123456789abcdef".repeat(4)

    private fun verifyAll(slot: Int) {
        OnboardingStateStore.markBusinessNumberVerified(context)
        OnboardingStateStore.markBusinessBindingVerified(context, slot, fingerprint)
        OnboardingStateStore.markComplete(context)
    }

    /** Number verified, binding verified, complete, fingerprint stored. */
    private fun state() = listOf(
        OnboardingStateStore.isBusinessNumberVerified(context),
        OnboardingStateStore.isBusinessBindingVerified(context),
        OnboardingStateStore.isComplete(context),
        OnboardingStateStore.businessTelecomIdentityFingerprint(context) != null,
    )

    @Test fun switchingSimsAndClearingResetTheVerification() {
        val all = listOf(true, true, true, true)
        val none = listOf(false, false, false, false)
        verifyAll(0)
        OnboardingStateStore.saveBusinessSimSlot(context, 0)
        assertEquals(all, state())
        OnboardingStateStore.saveBusinessSimSlot(context, 1)
        assertEquals(none, state())
        assertEquals(1, OnboardingStateStore.businessSimSlot(context))

        listOf(
            OnboardingStateStore::clearBusinessNumberVerification,
            OnboardingStateStore::clearBusinessBindingVerification,
        ).forEach { clear ->
            verifyAll(1)
            clear(context)
            assertEquals(none, state())
            assertEquals(1, OnboardingStateStore.businessSimSlot(context))
        }
    }

    @Test fun fingerprintsAndSlotsAreChecked() {
        OnboardingStateStore.markBusinessBindingVerified(context, 1, "  ${fingerprint.uppercase()} ")
        assertEquals(fingerprint, OnboardingStateStore.businessTelecomIdentityFingerprint(context))

        listOf("ab".repeat(31), "ab".repeat(33), "g".repeat(64), "").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) {
                OnboardingStateStore.markBusinessBindingVerified(context, 0, bad)
            }
        }
        assertEquals(fingerprint, OnboardingStateStore.businessTelecomIdentityFingerprint(context))
        assertEquals(1, OnboardingStateStore.businessSimSlot(context))

        listOf(-1, 2).forEach { slot ->
            assertThrows(IllegalArgumentException::class.java) { OnboardingStateStore.saveBusinessSimSlot(context, slot) }
            assertThrows(IllegalArgumentException::class.java) {
                OnboardingStateStore.markBusinessBindingVerified(context, slot, fingerprint)
            }
        }
        // A stored slot other than 0 or 1 reads as none, and replacing it resets nothing.
        context.getSharedPreferences("weltetec_call_tracking_onboarding", Context.MODE_PRIVATE)
            .edit().putInt("business_sim_slot", 5).commit()
        assertNull(OnboardingStateStore.businessSimSlot(context))
        OnboardingStateStore.saveBusinessSimSlot(context, 0)
        assertTrue(OnboardingStateStore.isBusinessBindingVerified(context))
    }
}
