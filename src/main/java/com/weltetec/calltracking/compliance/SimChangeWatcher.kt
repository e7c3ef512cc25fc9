package com.weltetec.calltracking.compliance

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import com.weltetec.calltracking.telecom.BusinessTelecomBindingCoordinator
import java.util.concurrent.Executor

/**
 * Watches subscription changes and shows or clears [BusinessSimAlert] based on
 * the business SIM binding status.
 *
 * Checks run after a settle delay following a change, and a missing SIM is
 * checked once more after a further delay before the alert is shown.
 */
class SimChangeWatcher(context: Context) {

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var listener: SubscriptionManager.OnSubscriptionsChangedListener? = null

    /**
     * The first check after a change may defer a missing SIM for confirmation. The confirm pass
     * never defers again, so at most one extra check is queued.
     */
    private val checkRunnable = Runnable { evaluate(confirmMissing = true) }
    private val confirmRunnable = Runnable { evaluate(confirmMissing = false) }

    fun start() {
        // start is idempotent while a listener is registered, which keeps duplicate callbacks from
        // being added.
        if (listener != null) return
        try {
            val manager = appContext.getSystemService(SubscriptionManager::class.java) ?: return
            val callback = object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() {
                    // Each change cancels any pending check or confirmation and restarts the
                    // settle delay, so a burst of changes leads to one evaluation 20 seconds after
                    // the last change.
                    handler.removeCallbacks(checkRunnable)
                    handler.removeCallbacks(confirmRunnable)
                    handler.postDelayed(checkRunnable, SETTLE_MILLIS)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and above, where this overload exists, the executor reposts callbacks onto
                // the main handler, so the runnables are always posted from one thread.
                manager.addOnSubscriptionsChangedListener(Executor { command -> handler.post(command) }, callback)
            } else {
                @Suppress("DEPRECATION")
                manager.addOnSubscriptionsChangedListener(callback)
            }
            // The listener is stored only after registration succeeds, so a failed start can be
            // retried.
            listener = callback
            // Check the current status once monitoring starts.
            handler.postDelayed(checkRunnable, SETTLE_MILLIS)
        } catch (e: Exception) {
        }
    }

    /**
     * Pending checks are cancelled even when no listener is registered, so no alert fires after
     * stop.
     */
    fun stop() {
        handler.removeCallbacks(checkRunnable)
        handler.removeCallbacks(confirmRunnable)
        val callback = listener ?: return
        try {
            appContext.getSystemService(SubscriptionManager::class.java)
                ?.removeOnSubscriptionsChangedListener(callback)
        } catch (e: Exception) {
        }
        listener = null
    }

    private fun evaluate(confirmMissing: Boolean) {
        try {
            when (BusinessTelecomBindingCoordinator.currentBindingStatus(appContext)) {
                BusinessTelecomBindingCoordinator.BindingStatus.SIM_CHANGED ->
                    BusinessSimAlert.show(appContext, BusinessSimAlert.Reason.SIM_CHANGED)
                // A SIM that briefly disappears during a swap or reboot is checked again after 60
                // more seconds. The alert appears only if the SIM is still missing, about 80
                // seconds after the change in total.
                BusinessTelecomBindingCoordinator.BindingStatus.SIM_MISSING -> {
                    if (confirmMissing) {
                        handler.postDelayed(confirmRunnable, CONFIRM_MILLIS)
                    } else {
                        BusinessSimAlert.show(appContext, BusinessSimAlert.Reason.SIM_MISSING)
                    }
                }
                // A verified binding removes any alert shown earlier.
                BusinessTelecomBindingCoordinator.BindingStatus.VERIFIED ->
                    BusinessSimAlert.clear(appContext)
                // An unconfigured binding or a missing permission leaves any current alert as it
                // is.
                BusinessTelecomBindingCoordinator.BindingStatus.NOT_CONFIGURED,
                BusinessTelecomBindingCoordinator.BindingStatus.PERMISSION_REQUIRED -> Unit
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val SETTLE_MILLIS = 20_000L
        private const val CONFIRM_MILLIS = 60_000L
    }
}
