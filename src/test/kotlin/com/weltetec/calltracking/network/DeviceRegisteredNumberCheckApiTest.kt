package com.weltetec.calltracking.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.network.DeviceEnrollmentApi.EnrollmentResult
import com.weltetec.calltracking.network.DeviceRegisteredNumberCheckApi.Result
import com.weltetec.calltracking.recording.awaitMain
import com.weltetec.calltracking.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeviceRegisteredNumberCheckApiTest {
    private val server = StubServer.start()

    @After fun stop() = server.close()

    /**
     * One check. A null token means the enrolled E1 token. The default number is E1's registered
     * number, with no SIM number. A non-null answer queues a forced response, and cut drops the
     * response body.
     */
    private class Case(
        val expected: Result,
        val number: String = "+1 555 010 4242",
        val simNumber: String? = null,
        val token: String? = null,
        val answer: Pair<Int, String>? = null,
        val cut: Boolean = false,
    )

    @Test fun eachServerAnswerHasItsResult() {
        server.addEmployee("E1", "Ann Lee", "+1 555 010 4242")
        // An employee with no registered number, for RegisteredNumberMissing.
        server.addEmployee("E2", "Ben Ode", null)
        val token = enroll("E1")
        val noNumberToken = enroll("E2")
        val failed = Result.Failure("The registered business number could not be checked.")
        // A blank token gives Unauthenticated and a blank number asks for the number. A differing
        // number, a differing SIM number or an unreadable SIM number is a Mismatch. Only 429 has
        // its own message; a 409 and an unparsable 200 get the general failure.
        listOf(
            Case(Result.Unauthenticated, token = " "),
            Case(Result.Failure("Enter the registered business number."), number = " "),
            Case(Result.Unauthenticated, token = "dvc1_unknown"),
            Case(Result.RegisteredNumberMissing, token = noNumberToken),
            Case(Result.Mismatch, number = "555 010 9999"),
            Case(Result.Mismatch, simNumber = "+15550107788"),
            Case(Result.Mismatch, simNumber = "unknown"),
            Case(Result.Failure("Too many checks. Try again shortly."), answer = 429 to "{}"),
            Case(failed, answer = 409 to """{"code":"CONFLICT"}"""),
            Case(failed, answer = 200 to "match"),
            // A SIM number was sent, so a match must also say the number is verified.
            Case(failed, simNumber = "5550104242", answer = 200 to """{"ok":true,"match":true}"""),
            Case(Result.Failure("Unable to connect to the server."), cut = true),
            Case(Result.Match),
            Case(Result.Match, simNumber = "5550104242"),
        ).forEach { case ->
            case.answer?.let { (status, body) -> server.failNextRequest(PATH, status, body) }
            if (case.cut) server.dropNextResponseBody(PATH)
            val result = awaitMain<Result> { DeviceRegisteredNumberCheckApi.check(case.token ?: token, case.number, case.simNumber, callback = it) }
            assertEquals(case.expected, result)
        }
    }

    private fun enroll(employee: String): String {
        val code = server.issueEnrollmentCode(employee)
        // A failed enrollment ends the test with a ClassCastException here.
        return (awaitMain<EnrollmentResult> { DeviceEnrollmentApi.enroll(code, it) } as EnrollmentResult.Success).deviceToken
    }

    private companion object {
        const val PATH = "/api/v1/device/registered-number/check"
    }
}
