/*
 * Binds a call record to a WhatsApp callback; invoke and sendWhatsApp both pass that record's
 * phone number.
 */
package com.weltetec.calltracking.ui.dashboard

import com.weltetec.calltracking.calllog.CallLogReader

internal class WhatsAppCallAction(
    private val onWhatsApp: (String) -> Unit,
    private val call: CallLogReader.LocalCallRecord
) : () -> Unit {
    override fun invoke() {
        sendWhatsApp()
    }

    fun sendWhatsApp() {
        onWhatsApp(call.phoneNumber)
    }
}
