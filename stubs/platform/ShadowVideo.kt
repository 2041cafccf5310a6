/*
 * The stand-in for the phone's video view under Robolectric, whose VideoView never opens its
 * video: on setVideoURI it opens a MediaPlayer on the address (played by ShadowPlayer, for the
 * file's length) and, once that is prepared, hands it to the view's prepared listener, as a phone
 * does; stopPlayback releases it. Registered for every test and run in
 * src/test/resources/robolectric.properties.
 */
package net.zalledor.stubs.platform

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVideoView

@Implements(VideoView::class)
class ShadowVideo : ShadowVideoView() {
    private var player: MediaPlayer? = null

    @Implementation
    override fun setVideoURI(uri: Uri) {
        super.setVideoURI(uri)
        // A video that cannot be opened is told to the view's error listener.
        player = runCatching {
            MediaPlayer().apply {
                setDataSource(uri.toString())
                setOnPreparedListener { onPreparedListener?.onPrepared(it) }
                setOnCompletionListener { onCompletionListener?.onCompletion(it) }
                prepareAsync()
            }
        }.onFailure { onErrorListener?.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }.getOrNull()
    }

    @Implementation
    override fun stopPlayback() {
        super.stopPlayback()
        player?.release()
        player = null
    }
}
