package net.zalledor.shared.manager

/** One employee's figures strip. */
data class FigureRow(
    val employeeId: String,
    val name: String,
    val cells: List<FigureCell>,
    val outside: Boolean,
)
