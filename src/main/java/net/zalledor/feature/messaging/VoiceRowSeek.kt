/*
 * Plays a voice note from a chosen point: the note already playing on the shared NowPlaying player
 * seeks there; any other note starts there, on that player, at the row's speed. The row's states
 * (share played, position, playing) follow, and a note that ends returns them to the start.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging

/** Plays [attachment] from [fraction] (0..1) of its length; a failure to reach the file is told. */
internal fun voiceRowSeek(attachment: AttachmentView, played: MutableFloatState, position: MutableLongState, scope: CoroutineScope, messaging: Messaging, toaster: Toaster, speed: MutableState<Float>, playing: MutableState<Boolean>, fraction: Float) {
    played.floatValue = fraction
    val current = NowPlaying.player?.takeIf { NowPlaying.owner == attachment.fileId }
    if (current != null) {
        position.longValue = (current.duration * fraction).toLong()
        current.seekTo(position.longValue.toInt())
        return
    }
    scope.launch {
        runCatching { messaging.fileUrl(attachment.fileId) }.onSuccess { url ->
            NowPlaying.stop()
            NowPlaying.player = MediaPlayer().apply {
                setDataSource(url)
                setOnCompletionListener {
                    playing.value = false
                    played.floatValue = 0f
                    position.longValue = 0L
                    NowPlaying.stop()
                }
                setOnPreparedListener { mp ->
                    position.longValue = (mp.duration * fraction).toLong()
                    mp.seekTo(position.longValue.toInt())
                    mp.start()
                    applySpeed(playing, mp, speed.value)
                }
                prepareAsync()
            }
            NowPlaying.owner = attachment.fileId
            playing.value = true
        }.onFailure { toaster.show(failureText(it, messaging.s)) }
    }
}
