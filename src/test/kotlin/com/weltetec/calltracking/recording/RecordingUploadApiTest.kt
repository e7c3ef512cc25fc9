package com.weltetec.calltracking.recording

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.RecordingUploadApi.UploadResult
import com.weltetec.calltracking.recording.RecordingUploadFailurePolicy.Kind
import com.weltetec.calltracking.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingUploadApiTest {
    private val server = StubServer.start()

    @After fun stop() = server.close()

    @Test fun eachServerAnswerAndEachLocalRefusalBecomesItsResult() {
        val device = EnrolledPhone(server)
        val start = System.currentTimeMillis() - 60 * 60_000L
        val callId = device.call("+15550161234", start, 95)
        device.syncCalls()
        // Different bytes make this a different recording from the same folder and time, so it
        // collides with the first upload.
        val recording = device.phone.addRecording("Recordings/Call/", "call.m4a", ByteArray(1_000) { 1 }, start + 95_000)
        val another = device.phone.addRecording("Recordings/Call/", "another.m4a", ByteArray(1_000) { 2 }, start + 95_000)
        fun upload(uri: Uri = recording.documentUri, id: Long = callId, token: String = device.token, size: Long = 1_000) =
            awaitMain<UploadResult> { RecordingUploadApi.upload(device.app, token, id, start, uri, "call.m4a", "audio/mp4", size, it) }
        fun failing(status: Int, retryAfter: Long? = null): UploadResult {
            server.failNextRecordingUpload(status, retryAfter)
            return upload()
        }

        // The first upload inserts a row and returns the server's public ids for that recording
        // and its call.
        val inserted = upload() as UploadResult.Success
        assertEquals(UploadResult.Success("inserted", server.recordings().single().publicId, server.calls().single().publicId), inserted)
        // Sending the same file again answers "duplicate" with the same ids.
        assertEquals(inserted.copy(status = "duplicate"), upload())
        // A reply whose body cannot be read counts as a transient failure, not a success.
        server.dropNextResponseBody("/api/v1/device/recordings")
        assertEquals(UploadResult.Failure("Unable to upload the recording.", Kind.TRANSIENT), upload())

        // The server's own conflict is a plain 409 and is classed as REJECTED, unlike the stubbed
        // 409 below.
        val conflict = upload(uri = another.documentUri) as UploadResult.Failure
        assertEquals("A different recording is already attached to this call.", conflict.message)
        val failures = listOf(
            conflict to Triple(Kind.REJECTED, 409, null),
            upload(id = callId + 100) to Triple(Kind.TRANSIENT, 404, null),
            failing(429, retryAfter = 120) to Triple(Kind.RATE_LIMITED, 429, 120L),
            failing(409) to Triple(Kind.STORAGE_BLOCKED, 409, null),
            failing(507) to Triple(Kind.STORAGE_BLOCKED, 507, null),
            failing(503) to Triple(Kind.TRANSIENT, 503, null),
        )
        assertEquals(
            failures.map { it.second },
            failures.map { (result, _) -> (result as UploadResult.Failure).run { Triple(kind, httpStatus, retryAfterSeconds) } },
        )

        val requests = server.requests().size
        // A token of the right shape reaches the server, costing exactly one request, and comes
        // back unauthenticated.
        assertEquals(UploadResult.Unauthenticated, upload(token = "dvc1_" + "x".repeat(43)))
        assertEquals(requests + 1, server.requests().size)
        // Refused locally, without a request.
        assertEquals(
            listOf(
                UploadResult.Unauthenticated,
                UploadResult.Failure("The matched call contains invalid identity data."),
                UploadResult.Failure("The recording file size is not supported."),
                UploadResult.Failure("The recording file size is not supported."),
            ),
            listOf(upload(token = "dvc1_short"), upload(id = 0), upload(size = 0), upload(size = 100L * 1024 * 1024 + 1)),
        )
        // The count is unchanged, so the four refusals above never reached the server; a size of
        // 100 MiB + 1 is over the limit.
        assertEquals(requests + 1, server.requests().size)
        // Only the first upload was ever stored.
        assertEquals(1, server.recordings().size)
    }
}
