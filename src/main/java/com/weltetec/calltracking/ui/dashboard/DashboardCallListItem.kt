package com.weltetec.calltracking.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord

/**
 * Item content for the recent calls list.
 *
 * Holds the records list and the three row callbacks. Its invoke(LazyItemScope, Int)
 * function renders the row for the given index; each row action is wrapped in remember()
 * keyed on the callback and the record.
 */
internal class DashboardCallListItem(
    private val items: List<LocalCallRecord>,
    private val onWhatsApp: (LocalCallRecord) -> Unit,
    private val onSms: (LocalCallRecord) -> Unit,
    private val onCall: (LocalCallRecord) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items; the caller must pass an
        // index below items.size.
        val record = items[index]

        // Keying on both the callback and the record means a recycled slot showing a different
        // record gets a fresh lambda instead of one bound to the old record.
        val onWhatsAppClick = remember(onWhatsApp, record) {
            { onWhatsApp(record) }
        }
        val onSmsClick = remember(onSms, record) {
            { onSms(record) }
        }
        val onCallClick = remember(onCall, record) {
            { onCall(record) }
        }

        RecentCallRow(
            record     = record,
            onWhatsApp = onWhatsAppClick,
            onSms      = onSmsClick,
            onCall     = onCallClick,
        )
    }
}
