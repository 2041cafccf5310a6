package net.zalledor.shared.manager

/**
 * The employee's details as read before editing.
 */
data class DetailsOriginal(
    val first: String,
    val middle: String,
    val last: String,
    val civil: String,
    val employee: String,
    val gender: String?,
    val residency: String?,
    val nationality: String?,
    val phoneCountry: String?,
    val phone: String?,
)
