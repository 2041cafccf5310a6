package net.zalledor.shared.admin

/** The whole PDF, as structured content. */
data class PilotPdfPlan(
    val rtl: Boolean,
    val title: String,
    val period: String,
    val scope: String,
    val sections: List<PilotPdfSection>,
    val baselineTitle: String,
    val baseline: List<PilotPdfRow>,
    val note: String,
    val generated: String,
    val name: String,
)
