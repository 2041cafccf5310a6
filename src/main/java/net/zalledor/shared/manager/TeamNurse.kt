package net.zalledor.shared.manager

/** A nurse's team-member row. */
data class TeamNurse(
    val id: String,
    val name: String,
    val hint: String?,
)
