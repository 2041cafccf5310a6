package net.zalledor.shared.schedule

/** One labelled value on a detail or legend row. */
data class Field(val label: String, val value: String)
