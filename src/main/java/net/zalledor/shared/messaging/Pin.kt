/*
 * Holds a pinned message's summary and gives the pinner's name in the requested language.
 */
package net.zalledor.shared.messaging

import kotlin.time.Instant
import net.zalledor.shared.l10n.Format

data class Pin(
    val messageId: String,
    val excerpt: String?,
    val kind: String,
    val senderNameAr: String? = null,
    val senderNameEn: String? = null,
    val pinnedByNameAr: String? = null,
    val pinnedByNameEn: String? = null,
    val pinnedAt: Instant? = null,
    val viewOnce: Boolean = false,
) {
    /**
     * Passes the requested language's name first and the other language's name second to
     * Format.localizedName; a null result becomes an empty string.
     */
    fun pinnedBy(arabic: Boolean) = Format.localizedName(
        if (arabic) pinnedByNameAr else pinnedByNameEn,
        if (arabic) pinnedByNameEn else pinnedByNameAr,
    ).orEmpty()
}
