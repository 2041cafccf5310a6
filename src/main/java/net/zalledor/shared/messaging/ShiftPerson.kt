/*
 * Holds a shift worker's id, names in both languages and photo link, and derives a display name
 * from them.
 */
package net.zalledor.shared.messaging

import net.zalledor.shared.l10n.Format

/**
 * One person working a shift.
 * `name` is the localized name picked from the English and Arabic names, or empty if neither exists.
 */
data class ShiftPerson(
    val employeeId: String,
    val nameAr: String?,
    val nameEn: String?,
    val photoUrl: String?,
) {
    /**
     * Computed on every read and not a constructor property, so it is left out of equals, hashCode
     * and copy.
     */
    val name: String get() = Format.localizedName(nameEn, nameAr).orEmpty()
}
