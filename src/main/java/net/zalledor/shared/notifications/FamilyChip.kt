package net.zalledor.shared.notifications

/** One filter chip. */
data class FamilyChip(
    val family: String?,
    val label: String,
    val count: Int?,
    val unread: Boolean,
)
