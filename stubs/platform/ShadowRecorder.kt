/*
 * The stand-in for the phone's microphone under Robolectric, whose MediaRecorder writes no bytes:
 * it keeps Robolectric's recorder states and, when a recording stops, writes to the recorder's
 * output file a real MPEG-4 audio file (AAC, 44.1 kHz, mono) of silence, as long as the recording
 * ran. Registered for every test and run in src/test/resources/robolectric.properties.
 */
package net.zalledor.stubs.platform

import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import org.mp4parser.muxer.MemoryDataSourceImpl
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.tracks.AACTrackImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowRecorder : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        // An AAC frame holds 1024 samples: 44100 / 1024 frames a second.
        val frames = ((System.currentTimeMillis() - startedAt) * 44100 / 1024 / 1000).toInt().coerceAtLeast(1)
        val adts = ByteArrayOutputStream()
        repeat(frames) { adts.write(SILENCE) }
        val movie = Movie().apply { addTrack(AACTrackImpl(MemoryDataSourceImpl(adts.toByteArray()))) }
        FileOutputStream(outputPath).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
    }

    private companion object {
        /** One ADTS frame of silence: its 7-byte header (AAC LC, 44.1 kHz, mono, 13 bytes long), then the frame. */
        val SILENCE = intArrayOf(0xFF, 0xF1, 0x50, 0x40, 0x01, 0xBF, 0xFC, 0x00, 0xC8, 0x00, 0x80, 0x23, 0x80).map { it.toByte() }.toByteArray()
    }
}
