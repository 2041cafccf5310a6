package net.zalledor.shared.manager

/** One row of a manager's roster-version list. */
data class VersionRow(
    val id: String,
    val number: String,
    val title: String,
    val state: String,
    val published: Boolean,
    val summary: String,
    val health: String?,
    val coverage: String?,
    val critical: String?,
    val stamp: String,
)
