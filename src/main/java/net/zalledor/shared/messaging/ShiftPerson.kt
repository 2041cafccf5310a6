/*
 * Holds a shift worker's id, names in both languages and photo link, and derives a display name
 * from them.
 */
package net.zalledor.shared.messaging

import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.Strings

/**
 * One person working a shift.
 * `name` is the localized name picked from the English and Arabic names, the active language's
 * first, or empty if neither exists.
 */
data class ShiftPerson(
    val employeeId: String,
    val nameAr: String?,
    val nameEn: String?,
    val photoUrl: String?,
) {
    /**
     * Computed on every call and not a constructor property, so it is left out of equals, hashCode
     * and copy.
     */
    fun name(s: Strings): String =
        Format.localizedName(if (s.isArabic) nameAr else nameEn, if (s.isArabic) nameEn else nameAr).orEmpty()
}
