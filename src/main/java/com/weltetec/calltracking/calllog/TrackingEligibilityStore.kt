/*
 * Persists one positive tracking start time in private shared preferences and reads it back,
 * treating zero or negative values as absent on both write and read.
 */
package com.weltetec.calltracking.calllog

import android.content.Context

object TrackingEligibilityStore {
    private const val PREFS_NAME = "weltetec_tracking_eligibility"
    private const val KEY_TRACKING_START_AT_MILLIS = "tracking_start_at_millis"

    fun save(context: Context, trackingStartAtMillis: Long) {
        // Non-positive input is dropped, so any earlier stored time stays unchanged.
        if (trackingStartAtMillis <= 0L) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_TRACKING_START_AT_MILLIS, trackingStartAtMillis)
            .apply()
    }

    fun load(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_TRACKING_START_AT_MILLIS)) return null
        return prefs.getLong(KEY_TRACKING_START_AT_MILLIS, 0L)
            .takeIf { it > 0L }
    }
}
