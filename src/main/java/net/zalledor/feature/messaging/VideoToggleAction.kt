package net.zalledor.feature.messaging

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The centre-tap toggle as a callback.
 *
 * @param player The active player, if any.
 * @param playing The playing flag.
 * @param controls Whether the control overlay is shown.
 * @param hide The pending control-overlay hide job, if any.
 * @param scope The coroutine scope provided by the caller.
 * @param scrubbing Whether the seek bar is being dragged.
 * @return A no-arg lambda that toggles play/pause.
 */
internal fun videoToggleAction(
  player: MutableState<MediaPlayer?>,
  playing: MutableState<Boolean>,
  controls: MutableState<Boolean>,
  hide: MutableState<Job?>,
  scope: CoroutineScope,
  scrubbing: MutableState<Boolean>,
): () -> Unit = {
  toggle(player, playing, controls, hide, scope, scrubbing)
}
