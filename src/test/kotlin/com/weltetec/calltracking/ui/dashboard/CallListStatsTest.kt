package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader.CallDirection
import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord
import org.junit.Assert.assertEquals
import org.junit.Test

class CallListStatsTest {
    private fun call(direction: CallDirection, duration: Long) =
        LocalCallRecord(1, "1", direction, 0, duration, "c", "a")

    @Test fun countsAnsweredCallsAndTalkTimeWithoutNegativeDurations() {
        val calls = listOf(
            call(CallDirection.INCOMING, 3_600),
            call(CallDirection.OUTGOING, 0),
            call(CallDirection.MISSED, 125),
            call(CallDirection.OUTGOING, -50),
        )
        assertEquals("4 calls · 1 answered · 1h 2m talk", CallListStats.summaryLine(calls))
        assertEquals("1 call · 1 answered · 45s talk", CallListStats.summaryLine(listOf(call(CallDirection.INCOMING, 45))))
    }

    @Test fun talkTimeLabelPicksTheLargestUnit() {
        assertEquals(listOf("1h 2m", "1h 0m", "2m", "45s", "0s"), listOf(3_725L, 3_600, 125, 45, -5).map(CallListStats::talkTimeLabel))
    }
}
