/*
 * Gets the recording capability state from RecordingCapabilityMonitor.update when the current
 * telecom binding is locally verified, and from current otherwise, using the application context.
 */
package com.weltetec.calltracking.ui.dashboard

import android.content.Context
import com.weltetec.calltracking.recording.RecordingCapability
import com.weltetec.calltracking.recording.RecordingCapabilityMonitor
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator

internal fun Context.loadRecordingState(): RecordingCapability.State = if (BusinessTelecomBindingCoordinator.isCurrentBindingLocallyVerified(applicationContext)) {
    RecordingCapabilityMonitor.update(applicationContext)
} else {
    RecordingCapabilityMonitor.current(applicationContext)
}
