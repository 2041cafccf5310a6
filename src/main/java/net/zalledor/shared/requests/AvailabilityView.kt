package net.zalledor.shared.requests

/** Precomputed view: the top notes and range line plus the days. */
data class AvailabilityView(val note: String, val wishes: String, val range: String, val days: List<AvailDay>)
