package net.zalledor.shared.manager

/**
 * A per-employee change row for one date.
 */
data class DiffRow(
    val name: String,
    val date: String,
    val shiftCode: String?,
    val added: Boolean,
    val chip: String,
)
