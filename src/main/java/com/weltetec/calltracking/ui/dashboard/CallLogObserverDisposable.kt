/*
 * Tears down call-log watching when a Compose effect leaves composition: it drops any pending
 * reload, detaches the lifecycle observer, then unregisters the content observer.
 */
package com.weltetec.calltracking.ui.dashboard

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class CallLogObserverDisposable(
    private val handler: Handler,
    private val reload: Runnable,
    private val lifecycle: Lifecycle,
    private val lifecycleObserver: LifecycleEventObserver,
    private val applicationContext: Context,
    private val callLogObserver: ContentObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the queued reload first keeps a debounced reload from running after disposal.
        handler.removeCallbacks(reload)
        lifecycle.removeObserver(lifecycleObserver)
        // Any exception from unregistering is swallowed, so dispose still completes.
        try {
            applicationContext.contentResolver.unregisterContentObserver(callLogObserver)
        } catch (e: Exception) {
        }
    }
}
