/*
 * Joins the finalized m4a segments of one voice note, in order, into one m4a: their audio tracks
 * are appended into a single track of a new file.
 */
package net.zalledor.feature.messaging

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile

import org.mp4parser.muxer.FileRandomAccessSourceImpl
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.tracks.AppendTrack

/** Writes [segments] one after another into [out]; a segment that cannot be read throws. */
internal fun joinM4a(segments: List<File>, out: File) {
    // Each track reads its samples from its source while [out] is written, so the sources close after.
    val sources = mutableListOf<FileRandomAccessSourceImpl>()
    try {
        val tracks = segments.map { segment ->
            val source = FileRandomAccessSourceImpl(RandomAccessFile(segment, "r")).also { sources += it }
            FileInputStream(segment).use { MovieCreator.build(it.channel, source, segment.absolutePath) }.tracks.first { it.handler == "soun" }
        }
        val movie = Movie().apply { addTrack(AppendTrack(*tracks.toTypedArray())) }
        FileOutputStream(out).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
    } finally {
        sources.forEach { it.close() }
    }
}
