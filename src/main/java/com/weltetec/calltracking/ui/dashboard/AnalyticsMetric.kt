/*
 * Holds one dashboard metric: its preformatted value, label, symbol and accent colour.
 */
package com.weltetec.calltracking.ui.dashboard

import androidx.compose.ui.graphics.Color

internal data class AnalyticsMetric(
    val value: String,
    val label: String,
    val symbol: String,
    val accent: Color,
)
