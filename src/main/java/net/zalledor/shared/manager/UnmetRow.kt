package net.zalledor.shared.manager

/** One unmet-requirement row for the manager view. */
data class UnmetRow(
    val name: String,
    val shiftCode: String?,
    val date: String,
    val reason: String,
)
