package net.zalledor.shared.messaging

/** A directory colleague; [searchable] holds the text used for searching. */
data class Colleague(
    val employeeId: String,
    val name: String,
    val role: String?,
    val department: String?,
    val photoUrl: String?,
    val searchable: String,
    val gender: String? = null,
)
