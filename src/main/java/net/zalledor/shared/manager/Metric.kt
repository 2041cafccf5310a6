package net.zalledor.shared.manager

/** One headline figure of the executive overview, ready to show. */
data class Metric(val label: String, val value: String)
