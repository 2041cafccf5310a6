package net.zalledor.shared.profile

/** The exports list head + rows. */
data class ExportsView(val rows: List<ExportRow>, val canAsk: Boolean, val waiting: Boolean, val note: String?)
