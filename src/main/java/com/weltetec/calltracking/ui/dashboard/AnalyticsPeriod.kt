/*
 * Analytics time ranges with labels, including CUSTOM but no YEAR or ALL_TIME.
 */
package com.weltetec.calltracking.ui.dashboard

internal enum class AnalyticsPeriod(val label: String) {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    WEEK("Week"),
    MONTH("Month"),
    CUSTOM("Custom"),
}
