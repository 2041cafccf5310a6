/*
 * Keeps one mutable player and owner pair in a process-wide singleton that any caller can read or
 * reset.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer

/**
 * The single in-app voice player. [owner] identifies who started the current [player];
 * [stop] releases the player and clears both.
 */
object NowPlaying {
    var player: MediaPlayer? = null
    var owner: String? = null
    fun stop() {
        // runCatching swallows any release failure, so both fields below are still cleared.
        runCatching { player?.release() }
        player = null
        owner = null
    }
}
