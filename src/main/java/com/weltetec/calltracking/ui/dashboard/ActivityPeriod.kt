/*
 * Dashboard activity time ranges, each paired with a display label string.
 */
package com.weltetec.calltracking.ui.dashboard

internal enum class ActivityPeriod(val label: String) {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    WEEK("Week"),
    MONTH("Month"),
    YEAR("Year"),
    ALL_TIME("All Time"),
}
