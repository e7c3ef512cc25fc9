/*
 * Holds three fixed button labels. Each is a RowScope composable lambda that emits one Text,
 * matching a Material Button content slot, and is created once as a top-level val.
 */
package com.weltetec.calltracking.recording

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backButtonLambda: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Back",
    )
}

internal val openSettingsButtonLambda: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Open Settings",
    )
}

internal val retryRecordingUploadsButtonLambda: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Retry Recording Uploads",
    )
}
