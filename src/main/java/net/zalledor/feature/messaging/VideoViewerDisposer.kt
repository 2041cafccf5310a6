/*
 * Stops video playback when the viewer leaves composition.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * On dispose, stops the video view's playback and clears the player.
 *
 * @param view The underlying [VideoView] to stop.
 * @param player The active player cleared on dispose.
 */
public class VideoViewerDisposer(
  private val view: VideoView,
  private val player: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
  override fun dispose() {
    view.stopPlayback()
    // Clearing the player makes the long press and releaseHold skip speed changes afterward.
    player.value = null
  }
}
