/*
 * Callers use size to bound offsets, then pull the file through read, one range at a time.
 */
package net.zalledor.shared.messaging

import java.io.IOException

/**
 * Read-on-demand access to a local file, so its bytes can be consumed in
 * chunks rather than as a single array.
 *
 * [read] returns the bytes of the requested range.
 */
interface FileSource {
    val size: Long

    @Throws(IOException::class)
    fun read(offset: Long, length: Int): ByteArray
}
