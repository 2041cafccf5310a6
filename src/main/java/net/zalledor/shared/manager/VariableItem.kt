package net.zalledor.shared.manager

/** One variable-request row. */
data class VariableItem(
    val id: String,
    val name: String,
    val kindText: String,
    val shiftCode: String?,
    val line: String,
    val route: String?,
)
