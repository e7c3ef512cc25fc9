/*
 * Invoking sets the shared selection state to the captured key pair, replacing any earlier
 * selection.
 */
package com.weltetec.calltracking.recording

import androidx.compose.runtime.MutableState

private class SelectKeyOnClickAlt(
    private val key: Pair<Long, Long>,
    private val selectedKey: MutableState<Pair<Long, Long>?>,
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = key
    }
}
