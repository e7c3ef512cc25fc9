/*
 * Renders a Compose section that, when its button is pressed, reads recent call records through
 * CallLogReader and lists them with masked numbers, formatted start times and durations. The
 * record list, status message and error flag are remembered state in CallLogProofSection. The
 * button's loadRecentCalls sets all three from the ReadResult case. Recomposition then shows the
 * message and one CallLogProofRow per record, with dividers between rows. The private helpers turn
 * each record's fields into display text.
 */
package com.weltetec.calltracking.calllog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.layout.RowScope

@Composable
fun CallLogProofSection() {
    val context = LocalContext.current.applicationContext
    // Plain remember keeps these values across recompositions but not across configuration
    // changes, so after such a change the section starts empty again.
    var calls by remember { mutableStateOf<List<CallLogReader.LocalCallRecord>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }

    // Reads the on-device call log and shows at most 8 of the latest records.
    fun loadRecentCalls() {
        // Twenty is passed to the reader, but only eight records are kept for display.
        when (val result = CallLogReader.readRecentCalls(context, 20)) {
            is CallLogReader.ReadResult.Success -> {
                calls = result.calls.take(8)
                isError = false
                // The count comes from the full result, not the trimmed list, so a result of 20
                // records says "Read 20" while eight rows are shown.
                message = if (result.calls.isEmpty()) {
                    "No supported call records were found."
                } else {
                    "Read ${result.calls.size} recent call records."
                }
            }

            is CallLogReader.ReadResult.PermissionRequired -> {
                // Clearing the list here stops rows from an earlier successful read from staying
                // on screen under an error message.
                calls = emptyList()
                isError = true
                message = "Call history permission is required."
            }

            is CallLogReader.ReadResult.Failure -> {
                calls = emptyList()
                isError = true
                message = result.message
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Local call history proof",
            color = Color(0xFF102A43),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "Read recent calls stored on this phone. Nothing is uploaded to the server during this test.",
            color = Color(0xFF64748B),
            fontSize = 13.sp,
            lineHeight = 19.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        Button(
            onClick = { loadRecentCalls() },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1677C8))
        ) {
            Text(
                text = "Read my latest calls (test only)",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Nothing is shown here until the first button press, because the message starts as null.
        message?.let { statusMessage ->
            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = statusMessage,
                color = if (isError) Color(0xFFB42318) else Color(0xFF14725F),
                fontSize = 13.sp
            )
        }

        if (calls.isNotEmpty()) {
            Spacer(modifier = Modifier.height(20.dp))

            calls.forEachIndexed { index, record ->
                CallLogProofRow(record = record)

                // Dividers go only between rows, so three records get two dividers and a single
                // record gets none.
                if (index != calls.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun CallLogProofRow(record: CallLogReader.LocalCallRecord) {
    // Because this when is used as a value, Kotlin requires it to cover every CallDirection. A new
    // direction would fail to compile here until it gets a label.
    val directionLabel = when (record.direction) {
        CallLogReader.CallDirection.INCOMING -> "Incoming"
        CallLogReader.CallDirection.OUTGOING -> "Outgoing"
        CallLogReader.CallDirection.MISSED -> "Missed"
    }

    // These Text and Spacer calls have no container of their own, so they stack inside the
    // caller's Column.
    Text(
        text = directionLabel,
        color = Color(0xFF102A43),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )

    Spacer(modifier = Modifier.height(4.dp))

    Text(
        text = maskPhoneNumber(record.phoneNumber),
        color = Color(0xFF475569),
        fontSize = 13.sp
    )

    Spacer(modifier = Modifier.height(3.dp))

    Text(
        text = formatCallTime(record.startedAtMillis),
        color = Color(0xFF64748B),
        fontSize = 12.sp
    )

    Spacer(modifier = Modifier.height(3.dp))

    Text(
        text = "Duration: ${formatDuration(record.durationSeconds)}",
        color = Color(0xFF64748B),
        fontSize = 12.sp
    )
}

/**
 * Only digits count toward the visible tail. For example, "+1 (555) 123-4567" becomes
 * "••••••4567". A number with fewer than four digits shows bullets only, and a blank number gets a
 * text label.
 */
private fun maskPhoneNumber(number: String): String {
    val trimmed = number.trim()

    if (trimmed.isBlank()) {
        return "Private / unknown number"
    }

    val digitsOnly = trimmed.filter { it.isDigit() }

    if (digitsOnly.length < 4) {
        return "••••"
    }

    return "••••••${digitsOnly.takeLast(4)}"
}

/**
 * The pattern comes from the default locale and the time uses the default time zone. A new
 * formatter is created on each call.
 */
private fun formatCallTime(timestampMillis: Long): String {
    return DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.SHORT
    ).format(Date(timestampMillis))
}

private fun formatDuration(seconds: Long): String {
    // Negative durations are clamped to zero. For example, 125 seconds gives 2 minutes and 5
    // seconds, shown as "2m 5s", while 45 seconds shows as "45s" with no minutes part.
    val safeSeconds = seconds.coerceAtLeast(0L)
    val minutes = safeSeconds / 60L
    val leftoverSeconds = safeSeconds % 60L

    return if (minutes > 0L) {
        "${minutes}m ${leftoverSeconds}s"
    } else {
        "${leftoverSeconds}s"
    }
}

private val readRecentCallsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Read recent calls",
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp
    )
}
