package net.zalledor.shared.onboarding

/**
 * The profile-entry form, held as strings and nullable picks.
 */
data class ProfileForm(
    val gender: String?,
    val first: String,
    val middle: String,
    val last: String,
    val residency: String?,
    val nationality: String?,
    val civil: String,
    val employee: String,
    val phoneCountry: String?,
    val phone: String,
)
