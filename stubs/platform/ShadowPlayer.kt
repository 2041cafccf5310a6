/*
 * The stand-in for the phone's media player under Robolectric, whose MediaPlayer plays only the
 * sources a test describes beforehand: a source given by its path or address (a file, or a file
 * the server stand-in serves) is read, and Robolectric's player plays it for the length its
 * MPEG-4 header gives; a source that is no MPEG-4 file fails to open. Registered for every test
 * and run in src/test/resources/robolectric.properties.
 */
package net.zalledor.stubs.platform

import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.channels.Channels
import org.mp4parser.IsoFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class ShadowPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        val length = runCatching {
            val bytes = if ("://" in path) URL(path).openStream().use { it.readBytes() } else File(path).readBytes()
            val header = IsoFile(Channels.newChannel(bytes.inputStream())).movieBox.movieHeaderBox
            (header.duration * 1000 / header.timescale).toInt()
        }.getOrNull()
        // What it cannot read fails as on a phone: setDataSource throws.
        if (length != null) addMediaInfo(DataSource.toDataSource(path), MediaInfo(length, 0))
        else addException(DataSource.toDataSource(path), IOException("no MPEG-4 file at $path"))
        super.setDataSource(path)
    }
}
