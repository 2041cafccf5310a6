package net.zalledor.shared.manager

/** The manager's own person pick. */
data class CoverPick(
    val employeeId: String,
    val name: String,
    val line: String,
)
