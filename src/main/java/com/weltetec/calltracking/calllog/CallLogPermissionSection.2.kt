package com.weltetec.calltracking.calllog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Label content for the consent button, in the RowScope shape Material3 buttons take for their
 * content slot.
 */
private val agreeButtonLabel: @Composable() (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
        text = "Agree & allow call tracking",
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp
    )
}
