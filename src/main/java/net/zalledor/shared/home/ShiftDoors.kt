package net.zalledor.shared.home

/** Access state for the shift doors. */
internal data class ShiftDoors(
    val groupId: String?,
    val canWrite: Boolean,
    val handoverOut: String?,
)
