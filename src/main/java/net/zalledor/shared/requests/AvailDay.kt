package net.zalledor.shared.requests

/**
 * One availability day: ISO date, display label, index of the current wish state
 * and, for a locked day, the lock reason (null when the day is not locked).
 */
data class AvailDay(val iso: String, val label: String, val state: Int, val locked: String?)
