/*
 * Turns taps, double taps and long presses on the video surface into seek, play/pause toggle, like
 * and 2x-hold actions. The horizontal third under the pointer picks the action: the side thirds
 * seek and the centre toggles or likes. All state lives in the Compose state holders passed in, so
 * the handler keeps none of its own and hands them on to seek, toggle and applySpeed. Every press
 * also runs releaseHold, which undoes a long-press 2x speed when the finger lifts.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Routes taps on the video: a double tap on a side third seeks (as does a
 * single tap there while a burst is set), a centre double tap likes when
 * [onLike] is wired, other taps toggle play/pause, and a long press plays
 * at 2x until the press ends.
 *
 * @param onLike An explicit Like handler, when the screen wires one.
 * @param feel The haptic feedback to fire on seek or long press.
 * @param scope The coroutine scope passed to seek and toggle.
 * @param player The active player, if any.
 * @param duration The video duration, `0` when unknown.
 * @param burstTarget The target of an in-flight burst, if any.
 * @param burst The current burst state; a single side tap seeks only while it is set.
 * @param burstSeconds The accumulated burst jump in seconds.
 * @param position The current playback position.
 * @param controls Whether the control overlay is shown.
 * @param hide The pending control-overlay hide job, if any.
 * @param playing The playing flag to update.
 * @param scrubbing Whether the seek bar is being dragged.
 * @param burstJob The pending burst-reset job, if any.
 * @param holding Whether a 2x press-hold is in progress.
 * @param speed The remembered user-chosen speed.
 */
internal class TapGestureHandler(
  private val onLike: (() -> Unit)?,
  private val feel: HapticFeedback,
  private val scope: CoroutineScope,
  private val player: MutableState<MediaPlayer?>,
  private val duration: MutableLongState,
  private val burstTarget: MutableState<Long?>,
  private val burst: MutableState<Boolean?>,
  private val burstSeconds: MutableIntState,
  private val position: MutableLongState,
  private val controls: MutableState<Boolean>,
  private val hide: MutableState<Job?>,
  private val playing: MutableState<Boolean>,
  private val scrubbing: MutableState<Boolean>,
  private val burstJob: MutableState<Job?>,
  private val holding: MutableState<Boolean>,
  private val speed: MutableFloatState,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Because onDoubleTap is supplied, detectTapGestures holds back onTap until the double-tap
    // timeout passes, so a single tap is reported only when no second tap follows.
    detectTapGestures(
      onTap = { pos ->
        val side = sideOf(pos.x)
        if (duration.longValue > 0L && burst.value != null && side != null) {
          // A single side tap seeks only while a burst is set and the duration is known, so
          // repeated taps can keep extending a burst; e.g. with width 1080 and a burst set, a tap
          // at x=900 passes side = true.
          seek(
            feel,
            scope,
            player,
            duration,
            burstTarget,
            burst,
            burstSeconds,
            position,
            controls,
            hide,
            playing,
            scrubbing,
            burstJob,
            side,
          )
        } else {
          // Centre taps, and side taps with no burst set or an unknown duration, toggle
          // play/pause.
          toggle(player, playing, controls, hide, scope, scrubbing)
        }
      },
      onDoubleTap = { pos ->
        val side = sideOf(pos.x)
        if (side != null) {
          // Unlike a single tap, a side double tap does not check the burst or the duration before
          // seeking.
          seek(
            feel,
            scope,
            player,
            duration,
            burstTarget,
            burst,
            burstSeconds,
            position,
            controls,
            hide,
            playing,
            scrubbing,
            burstJob,
            side,
          )
        } else {
          // When onLike is wired, invoke returns Unit, which is non-null, so toggle never runs;
          // only a null onLike falls through to toggle.
          onLike?.invoke() ?: toggle(player, playing, controls, hide, scope, scrubbing)
        }
      },
      onLongPress = {
        player.value?.let {
          // Only a player that is already playing speeds up; on a paused video the long press does
          // nothing, and releaseHold later finds holding false.
          if (it.isPlaying) {
            // The flag is set before the speed change so that releaseHold knows to restore the
            // remembered speed when the press ends.
            holding.value = true
            // The remembered speed is left unchanged; only the player runs at 2f.
            applySpeed(playing, it, 2f)
            feel.performHapticFeedback(HapticFeedbackType.LongPress)
          }
        }
      },
      onPress = { _ -> releaseHold(holding, player, speed, playing) },
    )
  }

  /** Left third of the surface -> `false`, right third -> `true`, centre -> `null`. */
  private fun PointerInputScope.sideOf(x: Float): Boolean? =
      when {
        // With width 1080, x below 360 is the left third.
        x < size.width / 3f -> false
        // x above 720 is the right third; x from 360 to 720 inclusive is the centre and yields
        // null.
        x > size.width * 2 / 3f -> true
        else -> null
      }
}
