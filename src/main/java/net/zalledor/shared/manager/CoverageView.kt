package net.zalledor.shared.manager

/** Coverage grid: the [uncovered] and [atRisk] gaps. */
data class CoverageView(
    val published: Boolean,
    val periodStart: String?,
    val uncovered: List<Gap>,
    val atRisk: List<Gap>,
    val canManage: Boolean,
    val range: String?,
)
