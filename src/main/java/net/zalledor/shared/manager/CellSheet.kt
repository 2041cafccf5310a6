package net.zalledor.shared.manager

/** The detail sheet for a schedule cell. */
data class CellSheet(
    val name: String,
    val code: String?,
    val date: String,
    val note: String?,
    val actions: List<CellAction>,
)
