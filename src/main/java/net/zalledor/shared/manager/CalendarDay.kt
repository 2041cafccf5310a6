/*
 * One day cell: an optional iso value, display text, two flags.
 */
package net.zalledor.shared.manager

data class CalendarDay(val iso: String?, val day: String, val enabled: Boolean, val today: Boolean)
