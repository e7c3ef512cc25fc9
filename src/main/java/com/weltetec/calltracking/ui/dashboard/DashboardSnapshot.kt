/*
 * Dashboard state; the defaults describe an empty call list with no permission prompt and no
 * error.
 */
package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord

internal data class DashboardSnapshot(
    val calls: List<LocalCallRecord> = emptyList(),
    val permissionRequired: Boolean = false,
    val errorMessage: String? = null,
)
