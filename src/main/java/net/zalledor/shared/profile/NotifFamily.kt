package net.zalledor.shared.profile

/** A family of related notification types. */
data class NotifFamily(
    val family: String,
    val name: String,
    val types: List<NotifType>,
)
