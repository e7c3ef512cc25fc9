package com.weltetec.calltracking.ui.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecordingPlayerDisposable(
    private val playerDelegate: MutableState<Any?>,
    private val isPlayingDelegate: MutableState<Any?>,
    private val currentPositionMsDelegate: MutableState<Any?>,
    private val durationMsDelegate: MutableState<Any?>
) : DisposableEffectResult {
    /**
     * Releases the player when the effect leaves composition, passing the playback state holders
     * so they can be reset along with it.
     */
    override fun dispose() {
        playerDelegate.releasePlayer(isPlayingDelegate, currentPositionMsDelegate, durationMsDelegate)
    }
}
