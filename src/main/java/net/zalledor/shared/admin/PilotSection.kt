package net.zalledor.shared.admin

/** One titled group of metrics in a pilot report. */
data class PilotSection(val title: String, val metrics: List<PilotMetric>)
