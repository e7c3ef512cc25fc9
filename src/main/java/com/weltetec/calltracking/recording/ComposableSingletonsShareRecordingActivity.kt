/*
 * Holds one fixed RowScope label lambda that emits a single Text. It is created once as a
 * top-level val and shared by callers.
 */
package com.weltetec.calltracking.recording

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val attachRecordingButtonLambda: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Attach recording to this call",
    )
}
