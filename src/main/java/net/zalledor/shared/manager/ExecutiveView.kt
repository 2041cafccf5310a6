package net.zalledor.shared.manager

/**
 * Groups a headline string with metric and ward-coverage lists into one value.
 */
data class ExecutiveView(
    val northStar: String,
    val metrics: List<Metric>,
    val wards: List<WardCoverage>
)
