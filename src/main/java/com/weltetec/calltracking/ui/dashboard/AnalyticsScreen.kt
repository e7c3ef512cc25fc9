/*
 * Computes call statistics for a chosen date window and shows them on a scrollable Compose screen.
 * AnalyticsScreen keeps the selected period and the custom from/to dates as remembered state and
 * passes them with the call list to filterAnalyticsCalls. It then derives counts and duration
 * totals from the filtered calls and lays out ten metric cards, two per row, below a header and a
 * row of period chips. Tapping a chip, or confirming a date through showAnalyticsDatePicker,
 * changes that state, which recomputes the filtered list and redraws the cards. Call times become
 * local days in the system default zone, and phone numbers are compared by their digits only.
 */
package com.weltetec.calltracking.ui.dashboard

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import com.weltetec.calltracking.calllog.CallLogReader
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

@Composable
fun AnalyticsScreen(
    modifier: Modifier = Modifier,
    calls: List<CallLogReader.LocalCallRecord>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val zoneId = ZoneId.systemDefault()
    val today = LocalDate.now(zoneId)
    // Period and both custom dates use remember rather than rememberSaveable, so they reset to
    // TODAY and today whenever the screen leaves composition.
    var period by remember { mutableStateOf(AnalyticsPeriod.TODAY) }
    var customFrom by remember { mutableStateOf(today) }
    var customTo by remember { mutableStateOf(today) }

    // Filtering reruns only when the call list, period or a custom date changes; zoneId is not a
    // key, and the filter reads the current day itself.
    val filteredCalls = remember(calls, period, customFrom, customTo) {
        filterAnalyticsCalls(calls, period, customFrom, customTo, zoneId)
    }
    val incoming = filteredCalls.filter { it.direction == CallLogReader.CallDirection.INCOMING }
    val outgoing = filteredCalls.filter { it.direction == CallLogReader.CallDirection.OUTGOING }
    val missed = filteredCalls.filter { it.direction == CallLogReader.CallDirection.MISSED }
    // Counts any call with a positive duration, whatever its direction, so answered incoming and
    // outgoing calls both count here.
    val connected = filteredCalls.filter { it.durationSeconds > 0L }
    // An outgoing call with zero or negative duration counts as not picked up; missed calls are
    // counted separately from their own direction.
    val notPickedUp = outgoing.count { it.durationSeconds <= 0L }
    // Stripping non-digits lets "(555) 010-0199" and "555 010 0199" match as one client; numbers
    // with no digits at all are dropped rather than counted as one empty client.
    val uniqueClients = filteredCalls
        .map { normalizePhoneNumber(it.phoneNumber) }
        .filter { it.isNotEmpty() }
        .distinct()
        .size

    // List order sets the grid: entries pair up as (0,1), (2,3) and so on, so each count sits
    // beside its matching duration.
    val metrics = listOf(
        AnalyticsMetric(filteredCalls.size.toString(), "Total Calls", "☎", AnalyticsSecondary),
        AnalyticsMetric(formatAnalyticsDuration(filteredCalls.sumOf { it.durationSeconds }), "Call Duration", "◷", AnalyticsSecondary),
        AnalyticsMetric(incoming.size.toString(), "Incoming", "↓", AnalyticsGreen),
        AnalyticsMetric(formatAnalyticsDuration(incoming.sumOf { it.durationSeconds }), "Incoming Duration", "↓", AnalyticsGreen),
        AnalyticsMetric(outgoing.size.toString(), "Outgoing", "↑", AnalyticsBlue),
        AnalyticsMetric(formatAnalyticsDuration(outgoing.sumOf { it.durationSeconds }), "Outgoing Duration", "↑", AnalyticsBlue),
        AnalyticsMetric(missed.size.toString(), "Missed", "↙", AnalyticsRed),
        AnalyticsMetric(notPickedUp.toString(), "Not Picked Up by Client", "✕", AnalyticsRed),
        AnalyticsMetric(uniqueClients.toString(), "Unique Clients", "◎", AnalyticsSecondary),
        AnalyticsMetric(connected.size.toString(), "Connected Calls", "✓", AnalyticsSecondary),
    )

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(AnalyticsBackground),
        contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 24.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back control is an empty bordered box; its only behaviour is the click that
                // calls onBack.
                Surface(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable(onClick = onBack),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, AnalyticsBorder),
                ) {}
                Spacer(Modifier.width(11.dp))
                Column {
                    Text(
                        "Analytics",
                        color = AnalyticsText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        analyticsDateLabel(period, customFrom, customTo, today),
                        color = AnalyticsSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per AnalyticsPeriod entry, in declaration order; tapping sets period,
                // which re-keys the filtering above.
                AnalyticsPeriod.entries.forEach { item ->
                    AnalyticsPeriodChip(
                        label = item.label,
                        selected = period == item,
                        onClick = { period = item },
                    )
                }
            }

            // The date buttons appear only for CUSTOM, but customFrom and customTo keep their
            // values when another period is chosen.
            if (period == AnalyticsPeriod.CUSTOM) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    AnalyticsDateButton(
                        modifier = Modifier.weight(1f),
                        title = "From",
                        date = customFrom,
                        onClick = {
                            showAnalyticsDatePicker(context, customFrom) { selected ->
                                customFrom = selected
                                // Keeps From no later than To: if To is the 5th and the user picks
                                // the 10th as From, To also moves to the 10th.
                                if (customTo.isBefore(customFrom)) {
                                    customTo = customFrom
                                }
                            }
                        },
                    )
                    AnalyticsDateButton(
                        modifier = Modifier.weight(1f),
                        title = "To",
                        date = customTo,
                        onClick = {
                            showAnalyticsDatePicker(context, customTo) { selected ->
                                customTo = selected
                                // The mirror rule for To: picking a To earlier than From pulls
                                // From back to the same day, so the range is never reversed.
                                if (customFrom.isAfter(customTo)) {
                                    customFrom = customTo
                                }
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Metric cards are laid out two per row.
        items((metrics.size + 1) / 2) { index ->
            val first = index * 2
            // With ten metrics there are (10 + 1) / 2 = 5 rows; the last row has first = 8 and
            // second = 9. With an odd count, the last second index would equal metrics.size and
            // fail this check.
            val second = first + 1
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AnalyticsMetricCard(
                    modifier = Modifier.weight(1f),
                    metric = metrics[first],
                )
                if (second < metrics.size) {
                    AnalyticsMetricCard(
                        modifier = Modifier.weight(1f),
                        metric = metrics[second],
                    )
                } else {
                    // The weighted spacer takes the missing card's half, so a lone card stays half
                    // width instead of stretching across the row.
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * A selected chip is drawn with a navy fill and white text; an unselected chip is white with a
 * grey border and grey text.
 */
@Composable
internal fun AnalyticsPeriodChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) AnalyticsNavy else Color.White,
        border = BorderStroke(1.dp, if (selected) AnalyticsNavy else AnalyticsBorder),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 9.dp),
            color = if (selected) Color.White else AnalyticsSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun AnalyticsDateButton(
    modifier: Modifier,
    title: String,
    date: LocalDate,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, AnalyticsBorder),
    ) {
        Column(modifier = Modifier.padding(horizontal = 13.dp, vertical = 10.dp)) {
            Text(title, color = AnalyticsSecondary, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            // Shows a two-digit day, an abbreviated month and a four-digit year, with month names
            // in the device's default locale.
            Text(
                date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())),
                color = AnalyticsText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The fixed 92dp height keeps the two cards in a row the same size even when one label wraps to
 * its second line.
 */
@Composable
private fun AnalyticsMetricCard(
    modifier: Modifier,
    metric: AnalyticsMetric,
) {
    Surface(
        modifier = modifier.height(92.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, AnalyticsBorder),
    ) {
        Column(
            modifier = Modifier.padding(13.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(metric.value, color = AnalyticsText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text(
                "${metric.symbol} ${metric.label}",
                color = metric.accent,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
        }
    }
}

/**
 * Turns each call's start timestamp into a local date in zoneId and keeps the calls whose date
 * falls in the chosen window. The current day is read here again, not passed in from the screen.
 */
private fun filterAnalyticsCalls(
    calls: List<CallLogReader.LocalCallRecord>,
    period: AnalyticsPeriod,
    customFrom: LocalDate,
    customTo: LocalDate,
    zoneId: ZoneId,
): List<CallLogReader.LocalCallRecord> {
    val today = LocalDate.now(zoneId)
    // previousOrSame returns today itself on a Monday, so the week runs from Monday through today,
    // both ends included.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    return calls.filter { record ->
        val date = Instant.ofEpochMilli(record.startedAtMillis).atZone(zoneId).toLocalDate()
        when (period) {
            AnalyticsPeriod.TODAY -> date == today
            AnalyticsPeriod.YESTERDAY -> date == today.minusDays(1)
            AnalyticsPeriod.WEEK -> !date.isBefore(weekStart) && !date.isAfter(today)
            /**
             * Matches on calendar month and year, so only calls from the current month of this
             * year count.
             */
            AnalyticsPeriod.MONTH -> date.year == today.year && date.monthValue == today.monthValue
            /**
             * Both custom ends are inclusive: a range from the 3rd to the 3rd keeps every call
             * that started on the 3rd.
             */
            AnalyticsPeriod.CUSTOM -> !date.isBefore(customFrom) && !date.isAfter(customTo)
        }
    }
}

/**
 * Builds the subtitle under the title; it uses the same day pattern as the date buttons, or month
 * and year for MONTH.
 */
private fun analyticsDateLabel(
    period: AnalyticsPeriod,
    customFrom: LocalDate,
    customTo: LocalDate,
    today: LocalDate,
): String {
    val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())
    return when (period) {
        AnalyticsPeriod.TODAY -> today.format(formatter)
        AnalyticsPeriod.YESTERDAY -> today.minusDays(1).format(formatter)
        AnalyticsPeriod.WEEK -> "Current week"
        AnalyticsPeriod.MONTH -> today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        AnalyticsPeriod.CUSTOM -> "${customFrom.format(formatter)} to ${customTo.format(formatter)}"
    }
}

/**
 * Splits a second count into whole hours, minutes and seconds; for example 3725 gives 3725 / 3600
 * = 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, so "1h 2m 5s". Hours are not
 * capped, and negative input is clamped to zero first.
 */
private fun formatAnalyticsDuration(durationSeconds: Long): String {
    val seconds = durationSeconds.coerceAtLeast(0L)
    val hours = seconds / 3_600L
    val minutes = (seconds % 3_600L) / 60L
    val remainingSeconds = seconds % 60L
    return "${hours}h ${minutes}m ${remainingSeconds}s"
}

/**
 * Char.isDigit also accepts non-ASCII Unicode digits, so those are kept as well.
 */
private fun normalizePhoneNumber(phoneNumber: String): String =
    phoneNumber.filter { it.isDigit() }

/**
 * Opens the platform date dialog at initialDate and passes the chosen day to onDateSelected only
 * when a date is set.
 */
private fun showAnalyticsDatePicker(
    context: Context,
    initialDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
) {
    // DatePickerDialog counts months from zero, so one is subtracted when seeding the dialog and
    // added back when building the LocalDate.
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            onDateSelected(LocalDate.of(year, month + 1, dayOfMonth))
        },
        initialDate.year,
        initialDate.monthValue - 1,
        initialDate.dayOfMonth,
    ).show()
}

/**
 * Shared palette: AnalyticsNavy fills the selected chip, AnalyticsBorder outlines the boxes, and
 * the green, blue and red accents mark the incoming, outgoing and missed cards.
 */
private val AnalyticsNavy = Color(0xFF081B4B)
private val AnalyticsText = Color(0xFF17181C)
private val AnalyticsSecondary = Color(0xFF667085)
private val AnalyticsBackground = Color(0xFFF7F8FA)
private val AnalyticsBorder = Color(0xFFE4E7EC)
private val AnalyticsGreen = Color(0xFF22C55E)
private val AnalyticsBlue = Color(0xFF2563EB)
private val AnalyticsRed = Color(0xFFEF4444)
