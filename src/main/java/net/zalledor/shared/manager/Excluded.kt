package net.zalledor.shared.manager

/**
 * Pairs a name with the list of reasons attached to it.
 */
data class Excluded(val name: String, val reasons: List<ExplainReason>)
