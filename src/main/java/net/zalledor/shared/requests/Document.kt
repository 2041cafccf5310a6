/*
 * Holds an attachment's name and raw bytes, tells images by file extension, and formats the byte
 * count as a localized size label through Strings.fill.
 */
package net.zalledor.shared.requests

import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** A file attached to a request, held as its name and raw bytes. */
class Document(val name: String, val bytes: ByteArray) {

    /**
     * With no dot in the name, the whole lowercased name is checked, so a file named "png" counts
     * as an image.
     */
    fun isImage(): Boolean =
        name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png")

    /** The size of the bytes as a localized label, in MB from one megabyte up, else in KB. */
    fun sizeLabel(s: Strings): String =
        if (bytes.size >= 1_048_576) {
            // Tenths of a megabyte, integer maths.
            val tenths = bytes.size.toLong() * 10 / 1_048_576
            // Truncates rather than rounds: 1,572,864 bytes gives 15 tenths, shown as "1.5".
            s.fill(K.fileSizeMb, "size" to "${tenths / 10}.${tenths % 10}")
        } else {
            // Rounds up to whole KB: 1 byte shows 1, 1025 shows 2, empty shows 0.
            s.fill(
                K.fileSizeKb,
                "size" to ((bytes.size + 1023) / 1024).toString(),
            )
        }
}
