package net.zalledor.shared.manager

/** One nurse's items, grouped under the nurse's name. */
data class TempGroup(
    val employeeId: String,
    val name: String,
    val items: List<TempItem>,
)
