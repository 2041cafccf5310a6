package net.zalledor.shared.manager

/** "Figures" — per-person analytics. */
data class FiguresView(
    val holidaysUnset: Boolean,
    val average: List<FigureCell>,
    val rows: List<FigureRow>,
)
