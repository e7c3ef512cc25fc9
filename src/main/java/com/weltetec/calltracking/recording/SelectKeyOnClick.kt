/*
 * Click handler that writes its fixed key pair into the shared selection state when invoked.
 */
package com.weltetec.calltracking.recording

import androidx.compose.runtime.MutableState

private class SelectKeyOnClick(
    private val key: Pair<Long, Long>,
    private val selectedKey: MutableState<Pair<Long, Long>?>,
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = key
    }
}
