package com.weltetec.calltracking.calllog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Label content for the button that reads recent calls, in the RowScope shape a Material3 button
 * content slot expects.
 */
private val readRecentCallsLabel: @Composable() (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
        text = "Read recent calls",
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp
    )
}
