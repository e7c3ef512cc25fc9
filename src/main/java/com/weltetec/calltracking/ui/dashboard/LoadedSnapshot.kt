/*
 * Loads the dashboard snapshot, passing the application context rather than this context.
 */
package com.weltetec.calltracking.ui.dashboard

import android.content.Context

internal fun Context.loadedSnapshot(): DashboardSnapshot = loadDashboardSnapshot(applicationContext)
