package net.zalledor.shared.manager

/** One analysis row. [route] is the route to link to, or null when
 * there is nothing to link to. */
data class AnalysisRow(val key: String, val label: String, val facts: String, val route: String?)
