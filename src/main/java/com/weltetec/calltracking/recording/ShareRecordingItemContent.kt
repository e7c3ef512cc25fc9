/*
 * Renders one row of a lazy call list, invoked with an item index, for picking which call's
 * recording to share. The chosen call lives in a shared MutableState as a (call log id, start
 * time) pair, so one value drives every row's radio button and at most one row shows as selected.
 * Rows whose recording the upload store reports as uploaded are shown but cannot be picked.
 */
package com.weltetec.calltracking.recording

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.weltetec.calltracking.calllog.CallLogReader

import java.text.DateFormat
import java.util.Date

class ShareRecordingItemContent(
    private val items: List<CallLogReader.LocalCallRecord>,
    private val activity: ShareRecordingActivity,
    private val selectedKeyState: MutableState<Pair<Long, Long>?>,
    private val dateFormat: DateFormat
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val call = items[index]
        // Selection compares pairs by value, so a row is selected only when both its id and its
        // start time match.
        val callKey = call.callLogId to call.startedAtMillis

        // Checked on each recomposition of the row; a true result disables both the row click and
        // the radio button.
        val uploadedAlready = RecordingUploadStateStore.callHasUploadedRecording(
            activity.applicationContext,
            call.callLogId,
            call.startedAtMillis
        )

        // Calls whose recording was already uploaded cannot be selected again.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !uploadedAlready,
                    onClick = remember(callKey) { { selectedKeyState.value = callKey } }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = selectedKeyState.value == callKey,
                onClick = remember(callKey) { { selectedKeyState.value = callKey } },
                enabled = !uploadedAlready
            )

            Column {
                Text(
                    text = call.cachedContactName
                        ?: call.phoneNumber.ifBlank { "Unknown number" },
                    fontSize = 14.sp
                )

                Text(
                    text = buildString {
                        append(dateFormat.format(Date(call.startedAtMillis)))
                        append(" · ")
                        append(activity.formatDuration(call.durationSeconds))
                        if (uploadedAlready) append(" · recording already uploaded")
                    },
                    fontSize = 12.sp
                )
            }
        }
    }
}
