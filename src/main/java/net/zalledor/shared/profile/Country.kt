package net.zalledor.shared.profile

/**
 * A phone-capable country.
 */
data class Country(
    val code: String,
    val name: String,
    val dial: String,
    val flag: String,
    val nameAr: String,
    val nameEn: String,
    val hasDirectory: Boolean = false,
)
