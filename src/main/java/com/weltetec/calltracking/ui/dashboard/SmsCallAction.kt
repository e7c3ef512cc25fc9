/*
 * Binds a call record to an SMS callback; invoke and sendSms both pass that record's phone number.
 */
package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader

internal class SmsCallAction(
    private val onSms: (String) -> Unit,
    private val call: CallLogReader.LocalCallRecord
) : () -> Unit {
    override fun invoke() {
        sendSms()
    }

    fun sendSms() {
        onSms(call.phoneNumber)
    }
}
