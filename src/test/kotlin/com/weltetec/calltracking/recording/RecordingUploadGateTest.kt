package com.weltetec.calltracking.recording

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.recording.RecordingUploadGate.Admission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingUploadGateTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test fun a429PausesUploadsWithoutRunningThemUntilRetryAfterEnds() {
        // With no pause in force the block runs and its value comes back with GRANTED.
        assertEquals(Admission.GRANTED to "sent", RecordingUploadGate.withUploadSlot(app) { "sent" })

        RecordingUploadGate.onRateLimited(app, retryAfterSeconds = 1)
        var ran = false
        // While paused the block is skipped entirely and the value is null.
        assertEquals(Admission.RATE_LIMITED to null, RecordingUploadGate.withUploadSlot(app) { ran = true })
        assertFalse(ran)
        assertEquals(Admission.RATE_LIMITED, RecordingUploadGate.currentPause(app))

        // Sleeps past the 1 s Retry-After; an expired pause clears both the admission and the
        // deadline.
        Thread.sleep(1_100)
        assertNull(RecordingUploadGate.currentPause(app))
        assertNull(RecordingUploadGate.rateLimitedUntil(app))
        assertEquals(Admission.GRANTED to 2, RecordingUploadGate.withUploadSlot(app) { 2 })
    }

    @Test fun aStorageBlockOutranksARateLimitUntilItIsCleared() {
        val before = System.currentTimeMillis()
        RecordingUploadGate.onRateLimited(app, retryAfterSeconds = 120)
        val until = RecordingUploadGate.rateLimitedUntil(app)!!
        // The deadline is measured from before the call, so up to one second of slack is allowed.
        assertTrue(until - before in 120_000L..121_000L)

        // A storage block takes precedence over the rate limit; its stored message is cut to 300
        // characters.
        RecordingUploadGate.onStorageBlocked(app, "s".repeat(400))
        assertEquals(Admission.STORAGE_BLOCKED to null, RecordingUploadGate.withUploadSlot(app) { "sent" })
        assertEquals("s".repeat(300), RecordingUploadGate.storageBlockMessage(app))

        RecordingUploadGate.clearStorageBlock(app)
        assertNull(RecordingUploadGate.storageBlockMessage(app))
        // Clearing the storage block leaves the earlier rate-limit deadline unchanged.
        assertEquals(Admission.RATE_LIMITED, RecordingUploadGate.currentPause(app))
        assertEquals(until, RecordingUploadGate.rateLimitedUntil(app))
    }
}
