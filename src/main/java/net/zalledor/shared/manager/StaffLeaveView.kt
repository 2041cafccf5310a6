package net.zalledor.shared.manager

/** A display-ready leave row. */
data class StaffLeaveView(
    val id: String,
    val name: String,
    val pending: Boolean,
    val state: String,
    val code: String,
    val typeName: String?,
    val range: String,
    val back: String,
    val line: String,
)
