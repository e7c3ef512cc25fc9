/*
 * Call list filter choices: ALL carries a null direction, while each other entry maps to exactly
 * one CallLogReader direction.
 */
package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader

internal enum class CallTypeFilter(
    val label: String,
    val direction: CallLogReader.CallDirection?,
) {
    ALL("All", null),
    INCOMING("Incoming", CallLogReader.CallDirection.INCOMING),
    OUTGOING("Outgoing", CallLogReader.CallDirection.OUTGOING),
    MISSED("Missed", CallLogReader.CallDirection.MISSED),
}
