/*
 * Builds the call count, answered count and talk-time text for a list of call log records, joined
 * into one summary line.
 */
package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader

object CallListStats {

    /**
     * A zero-length outgoing or incoming call counts as unanswered.
     */
    fun isAnswered(call: CallLogReader.LocalCallRecord): Boolean =
        call.direction != CallLogReader.CallDirection.MISSED && call.durationSeconds > 0

    fun talkTimeLabel(totalSeconds: Long): String {
        val seconds = totalSeconds.coerceAtLeast(0)
        val hours = seconds / 3_600
        val minutes = (seconds % 3_600) / 60
        // Example: 3725 s gives "1h 2m", 125 s gives "2m" with seconds dropped, 45 s gives "45s",
        // and negatives show as "0s".
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "${seconds}s"
        }
    }

    fun summaryLine(calls: List<CallLogReader.LocalCallRecord>): String {
        val answered = calls.count(::isAnswered)
        // Negative durations are clamped to zero before summing.
        val talkSeconds = calls.sumOf { it.durationSeconds.coerceAtLeast(0L) }
        val callWord = if (calls.size == 1) "call" else "calls"
        return "${calls.size} $callWord · ${answered} answered · ${talkTimeLabel(talkSeconds)} talk"
    }
}
