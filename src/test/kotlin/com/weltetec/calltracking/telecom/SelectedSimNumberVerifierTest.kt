package com.weltetec.calltracking.telecom

import android.Manifest
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.stubs.StubPhone
import com.weltetec.calltracking.telecom.SelectedSimNumberVerifier.Result
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SelectedSimNumberVerifierTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun comparesTheSelectedSimsNumber() {
        val phone = StubPhone.install()
        phone.addSim(0, " 5550104242 ")
        assertEquals(Result.PermissionRequired, SelectedSimNumberVerifier.verify(context, 0, "5550104242"))
        phone.grantPermissions(Manifest.permission.READ_PHONE_STATE)

        listOf(
            Triple(0, "+1 (555) 010-4242", Result.Match("5550104242")),
            Triple(0, "+1 555 010 9999", Result.Mismatch),
            Triple(0, "010-4242", Result.Mismatch),
            Triple(0, "unknown", Result.NumberUnavailable),
            Triple(1, "5550104242", Result.SimUnavailable),
        ).forEach { (slot, registered, expected) ->
            assertEquals(registered, expected, SelectedSimNumberVerifier.verify(context, slot, registered))
        }

        phone.addSim(1, null)
        assertEquals(Result.NumberUnavailable, SelectedSimNumberVerifier.verify(context, 1, "5550104242"))
    }
}
