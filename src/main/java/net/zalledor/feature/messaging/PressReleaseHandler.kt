/*
 * Ends a 2x press-hold once the finger lifts and restores the remembered speed; the tap handler's
 * long press sets the hold, and this runs from its press callback.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Waits for the press to end, then, if a 2x hold was in progress, ends it
 * and restores the remembered speed on the current player.
 *
 * @param holding Whether a 2x press-hold is in progress.
 * @param player The active player, if any.
 * @param speed The remembered user-chosen speed.
 * @param playing The playing flag passed on when the speed is applied.
 */
internal suspend fun PressGestureScope.releaseHold(
  holding: MutableState<Boolean>,
  player: MutableState<MediaPlayer?>,
  speed: MutableFloatState,
  playing: MutableState<Boolean>,
) {
  // Suspends until the press ends or is cancelled; either outcome falls through, so a cancelled
  // gesture also ends the hold.
  tryAwaitRelease()
  if (holding.value) {
    holding.value = false
    // If the player was cleared meanwhile, the flag is still reset but no speed is applied.
    player.value?.let { applySpeed(playing, it, speed.floatValue) }
  }
}
