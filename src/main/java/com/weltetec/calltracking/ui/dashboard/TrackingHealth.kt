/*
 * Tracking status: a healthy flag, an optional reason, and a separate warning flag.
 */
package com.weltetec.calltracking.ui.dashboard

internal data class TrackingHealth(
    val healthy: Boolean,
    val reason: String? = null,
    val warning: Boolean = false,
)
