package net.zalledor.shared.admin

/** One page of the report queue plus whether another page follows. */
data class ReportsPage(val rows: List<ReportRow>, val hasNext: Boolean)
