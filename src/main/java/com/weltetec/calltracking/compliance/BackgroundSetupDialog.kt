package com.weltetec.calltracking.compliance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val openAppSettingsLabel: @Composable() (RowScope.() -> Unit) = {
    androidx.compose.material3.Text("Open app settings")
}

private val doneLabel: @Composable() (RowScope.() -> Unit) = {
    androidx.compose.material3.Text("Done")
}
