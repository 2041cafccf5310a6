package net.zalledor.shared.manager

/** Score view model: overall health plus its scoring lines. */
data class ScoreView(
    val health: String,
    val fraction: Float,
    val healthTone: Tint,
    val rows: List<ScoreLine>,
    val overCap: List<ScoreLine>,
    val fairness: List<ScoreLine>,
)
