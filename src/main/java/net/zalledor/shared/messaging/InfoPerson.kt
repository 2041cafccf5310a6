package net.zalledor.shared.messaging

/** One member of a group; [isHead] marks a manager. */
data class InfoPerson(
    val employeeId: String,
    val name: String,
    val role: String?,
    val isHead: Boolean,
    val mine: Boolean,
    val photoUrl: String?,
    /** Directory gender of the member. */
    val gender: String? = null,
)
