/*
 * Plays one recording at a time through a single MediaPlayer held in mediaPlayer. play stops any
 * current player, installs a new one, prepares it asynchronously and reports through its
 * callbacks. Each listener compares the player it receives with mediaPlayer, so events from a
 * replaced player are ignored. stop and release both end in releasePlayer, which clears the field
 * only while it still points at that player.
 */
package com.weltetec.calltracking.recording

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

class RecordingPlaybackController(context: Context) {
    private val applicationContext = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null

    fun play(
        uri: Uri,
        onStarted: () -> Unit = {},
        onCompleted: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // The old player is released before the new one is assigned, so at most one player is
        // held.
        stop()
        val player = MediaPlayer()
        mediaPlayer = player

        try {
            player.setDataSource(applicationContext, uri)
            player.setOnPreparedListener { preparedPlayer ->
                if (mediaPlayer !== preparedPlayer) return@setOnPreparedListener
                try {
                    preparedPlayer.start()
                    onStarted()
                } catch (_: Exception) {
                    releasePlayer(preparedPlayer)
                    onError("Unable to start this recording.")
                }
            }
            player.setOnCompletionListener { completedPlayer ->
                if (mediaPlayer === completedPlayer) {
                    releasePlayer(completedPlayer)
                    onCompleted()
                }
            }
            player.setOnErrorListener { erroredPlayer, _, _ ->
                if (mediaPlayer === erroredPlayer) releasePlayer(erroredPlayer)
                // onError runs even for a stale player; returning true marks the error as handled,
                // so MediaPlayer does not go on to call the completion listener.
                onError("Unable to play this recording.")
                true
            }
            // Preparation finishes asynchronously, and playback starts in the prepared listener.
            player.prepareAsync()
        } catch (_: SecurityException) {
            releasePlayer(player)
            onError("Recording access is no longer available.")
        } catch (_: Exception) {
            releasePlayer(player)
            onError("Unable to open this recording.")
        }
    }

    fun stop() {
        val player = mediaPlayer ?: return
        try {
            if (player.isPlaying) player.stop()
        } catch (_: Exception) {
            // The player may already be in an invalid state; it is released anyway.
        }
        releasePlayer(player)
    }

    fun release() {
        stop()
    }

    fun isPlaying(): Boolean {
        val player = mediaPlayer ?: return false
        return try {
            player.isPlaying
        } catch (_: Exception) {
            false
        }
    }

    private fun releasePlayer(player: MediaPlayer) {
        // The identity check keeps a newer player in the field when an older one is released.
        if (mediaPlayer === player) mediaPlayer = null
        try {
            player.setOnPreparedListener(null)
            player.setOnCompletionListener(null)
            player.setOnErrorListener(null)
            player.release()
        } catch (_: Exception) {
            // Release is best effort.
        }
    }
}
