package net.zalledor.shared.home

/** A single person row: name, optional detail, photo and role, and whether it is the current user or a lead. */
data class PersonLine(
    val name: String,
    val detail: String?,
    val isMe: Boolean,
    val photo: String? = null,
    val role: String? = null,
    val lead: Boolean = false,
)
