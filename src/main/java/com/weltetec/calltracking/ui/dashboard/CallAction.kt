/*
 * Binds a call record to a dial callback; invoke and placeCall both pass that record's phone
 * number.
 */
package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader

internal class CallAction(
    private val onCall: (String) -> Unit,
    private val call: CallLogReader.LocalCallRecord
) : () -> Unit {
    override fun invoke() {
        placeCall()
    }

    fun placeCall() {
        onCall(call.phoneNumber)
    }
}
