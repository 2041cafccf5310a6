package net.zalledor.shared.manager

/** A documented-vs-counted answer row. */
data class CountRow(val key: String, val label: String, val documented: String, val value: Int)
