/*
 * What the video viewer's controls do to its player: toggle plays or pauses, seek jumps ten
 * seconds back or forward (taps in a row add up into one burst, whose seconds the seek pill
 * shows), and applySpeed sets the playback speed. Each shows the controls again and, while the
 * video plays and no one scrubs, hides them after a few seconds.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Seconds one seek tap jumps. */
private const val SEEK_STEP_S = 10

/** Plays or pauses the video, and shows the controls. */
internal fun toggle(player: MutableState<MediaPlayer?>, playing: MutableState<Boolean>, controls: MutableState<Boolean>, hide: MutableState<Job?>, scope: CoroutineScope, scrubbing: MutableState<Boolean>) {
    val mp = player.value ?: return
    if (mp.isPlaying) mp.pause() else mp.start()
    playing.value = mp.isPlaying
    showControls(controls, hide, playing, scrubbing, scope)
}

/**
 * Jumps [SEEK_STEP_S] seconds forward ([forward]) or back from where the burst under way got to,
 * within the video; a tap the other way starts a new burst, and a burst ends a moment after its
 * last tap.
 */
internal fun seek(
    feel: HapticFeedback, scope: CoroutineScope, player: MutableState<MediaPlayer?>, duration: MutableLongState,
    burstTarget: MutableState<Long?>, burst: MutableState<Boolean?>, burstSeconds: MutableIntState, position: MutableLongState,
    controls: MutableState<Boolean>, hide: MutableState<Job?>, playing: MutableState<Boolean>, scrubbing: MutableState<Boolean>,
    burstJob: MutableState<Job?>, forward: Boolean,
) {
    val mp = player.value ?: return
    if (burst.value != forward) {
        burstSeconds.intValue = 0
        burstTarget.value = null
    }
    burst.value = forward
    burstSeconds.intValue += SEEK_STEP_S
    val from = burstTarget.value ?: mp.currentPosition.toLong()
    val jumped = (from + if (forward) SEEK_STEP_S * 1000L else -SEEK_STEP_S * 1000L).coerceAtLeast(0L)
    // An unknown length (0) leaves the jump forward unbounded.
    val to = if (duration.longValue > 0L) jumped.coerceAtMost(duration.longValue) else jumped
    burstTarget.value = to
    position.longValue = to
    mp.seekTo(to.toInt())
    feel.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    burstJob.value?.cancel()
    burstJob.value = scope.launch {
        delay(800)
        burst.value = null
        burstTarget.value = null
        burstSeconds.intValue = 0
    }
    showControls(controls, hide, playing, scrubbing, scope)
}

/**
 * Plays [player] at [speed]. Setting a speed starts a paused player, so one that was not
 * [playing] is paused again.
 */
internal fun applySpeed(playing: MutableState<Boolean>, player: MediaPlayer, speed: Float) {
    runCatching { player.playbackParams = player.playbackParams.setSpeed(speed) }
    if (!playing.value && player.isPlaying) player.pause()
}

private fun showControls(controls: MutableState<Boolean>, hide: MutableState<Job?>, playing: MutableState<Boolean>, scrubbing: MutableState<Boolean>, scope: CoroutineScope) {
    controls.value = true
    hide.value?.cancel()
    hide.value = if (playing.value && !scrubbing.value) scope.launch {
        delay(3000)
        controls.value = false
    } else null
}
