/*
 * Four dashboard sections, each with the title shown for it.
 */
package com.weltetec.calltracking.ui.dashboard

internal enum class DashboardSection(val title: String) {
    OVERVIEW("Home"),
    CALLS("Calls"),
    TEAM("Team"),
    MORE("More"),
}
