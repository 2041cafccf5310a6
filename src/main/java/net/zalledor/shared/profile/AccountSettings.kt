package net.zalledor.shared.profile

/** The account screen's view of the user. */
data class AccountSettings(
    val email: String,
    val gender: String?,
    val hasProfile: Boolean,
    val phoneCountry: String?,
    val phoneNational: String,
    val photoUrl: String?,
    val google: Boolean,
    val apple: Boolean,
    val pendingEmail: String?,
)
