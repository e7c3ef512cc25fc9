package com.weltetec.calltracking.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.network.DeviceEnrollmentApi.EnrollmentResult
import com.weltetec.calltracking.recording.awaitMain
import com.weltetec.calltracking.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Each test gets its own stub server, closed after the test.
 */
@RunWith(AndroidJUnit4::class)
class DeviceEnrollmentApiTest {
    private val server = StubServer.start()

    @After fun stop() = server.close()

    /** The server's own refusals (404, 410) are the sign-in screen's (MainActivityOnboardingTest). */
    @Test fun answersWithoutTheServersWords() {
        val employee = """"employee":{"name":"Ann Lee","code":"E1"}"""
        // A 400 with an empty body, a 502 HTML page and a 200 with unusable credentials each map
        // to the app's own fixed text, never to the body's content.
        listOf(
            400 to "" to "The enrollment code is invalid, used or expired.",
            502 to "<html>" to "Device enrollment failed. Try again.",
            200 to """{"ok":true,"device_public_id":"dev_1","device_token":"dvc1_short",$employee}""" to
                "The server returned incomplete device credentials.",
        ).forEach { (answer, message) ->
            server.failNextRequest("/api/v1/device/enroll", answer.first, answer.second)
            // Each case queues one failing answer, so the next enroll call gets it.
            assertEquals(EnrollmentResult.Failure(message), awaitMain { DeviceEnrollmentApi.enroll("ABCD-1234-EFGH-5678", it) })
        }
        // A body cut off mid-response reads as a connection failure, not as a refusal of the code.
        server.dropNextResponseBody("/api/v1/device/enroll")
        val cut = awaitMain<EnrollmentResult> { DeviceEnrollmentApi.enroll("ABCD-1234-EFGH-5678", it) }
        assertEquals(EnrollmentResult.Failure("Unable to connect to the server."), cut)
    }
}
