/*
 * Debounces call-log changes: each change cancels any pending reload and schedules it again 3
 * seconds later, so a burst triggers one reload.
 */
package com.weltetec.calltracking.ui.dashboard

import android.database.ContentObserver
import android.os.Handler

internal class CallLogObserver(
    private val handler: Handler,
    private val reload: Runnable
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        handler.removeCallbacks(reload)
        handler.postDelayed(reload, 3_000)
    }
}
