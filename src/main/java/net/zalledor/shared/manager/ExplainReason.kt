package net.zalledor.shared.manager

/**
 * Reason text paired with a kind string; equality compares both fields.
 */
data class ExplainReason(val text: String, val kind: String)
