/*
 * Describes a file to send, backed either by an in-memory array or by a FileSource. The private
 * constructor lets exactly one of them be set, and size comes from whichever one backs the file. A
 * read copies a range from the array when there is one, or else asks the source. Poster and
 * waveform are optional extras set after construction.
 */
package net.zalledor.shared.messaging

import java.io.IOException

/** A file being sent: its name + byte size, plus a way to read it on demand, by range. */
class OutgoingFile private constructor(
    val name: String,
    val size: Long,
    private val bytes: ByteArray?,
    private val source: FileSource?,
) {
    /** Backed by bytes already in memory. */
    constructor(bytes: ByteArray, name: String) : this(name, bytes.size.toLong(), bytes, null)
    /** Backed by a [FileSource] read by range. */
    constructor(source: FileSource, name: String) : this(name, source.size, null, source)

    /**
     * Kind comes from the lowercased text after the last dot, so "Clip.MOV" is "video" and a name
     * with no dot gives "file".
     */
    val kind: String get() = when (name.substringAfterLast('.', "").lowercase()) {
        "png", "jpg", "jpeg", "gif", "webp", "heic", "heif" -> "image"
        "mp4", "mov", "webm", "m4v", "3gp" -> "video"
        "m4a", "aac" -> "voice"
        else -> "file"
    }
    /** Optional poster image bytes sent along with the file. */
    var poster: ByteArray? = null

    /** Optional waveform levels sent along with the file. */
    var waveform: List<Int>? = null

    /** The whole file in memory. */
    @Throws(IOException::class)
    fun readAll(): ByteArray = bytes ?: source!!.read(0, size.toInt())

    /** `length` bytes starting at `offset`. */
    @Throws(IOException::class)
    fun read(offset: Long, length: Int): ByteArray =
        bytes?.copyOfRange(offset.toInt(), offset.toInt() + length) ?: source!!.read(offset, length)
}
