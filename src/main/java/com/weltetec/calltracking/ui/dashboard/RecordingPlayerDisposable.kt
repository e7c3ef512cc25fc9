/*
 * Ties playback cleanup to a Compose effect: on disposal, the player holder and its playing,
 * position and duration states go to releasePlayer together.
 */
package com.weltetec.calltracking.ui.dashboard

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecordingPlayerDisposable(
    private val player: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val currentPositionMs: MutableState<Long>,
    private val durationMs: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        player.releasePlayer(isPlaying, currentPositionMs, durationMs)
    }
}
