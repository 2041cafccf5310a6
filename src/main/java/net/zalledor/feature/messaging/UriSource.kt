/*
 * Reads a byte range of a content Uri by opening a new read-only descriptor on each call and
 * seeking its file channel to the offset.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * A file picked for sending, read through the [ContentResolver]. Only the requested range is
 * read into memory.
 */
internal class UriSource(
    private val context: Context,
    private val uri: Uri,
    override val size: Long,
) : net.zalledor.shared.messaging.FileSource {
    @Throws(IOException::class)
    override fun read(
        offset: Long,
        length: Int,
    ): ByteArray {
        // A null descriptor from the resolver becomes an IllegalStateException.
        val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: error("gone")
        return descriptor.use { fd ->
            java.io.FileInputStream(fd.fileDescriptor).channel.use { channel ->
                channel.position(offset)
                val buffer = java.nio.ByteBuffer.allocate(length)
                // One channel read may return fewer bytes than asked, so reading repeats until the
                // buffer is full or the end of the file.
                while (buffer.hasRemaining()) if (channel.read(buffer) < 0) break
                // Keeps only the bytes read: offset 90 with length 20 on a 100-byte file gives 10
                // bytes.
                buffer.array().copyOf(buffer.position())
            }
        }
    }
}
