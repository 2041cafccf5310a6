package net.zalledor.shared.profile

/** The nurse's own profile, read-only. */
data class ProfileView(
    val name: String,
    val line: String?,
    /** The profile photo URL, or null. */
    val photoUrl: String?,
    val gender: String?,
    val employeeNumber: String,
    val department: String?,
    val employment: String,
    /** Credential rows. May be empty. */
    val credentials: List<CredentialRow>,
    /** Skill names. May be empty. */
    val skills: List<String>
)
