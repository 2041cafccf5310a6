/*
 * Immutable value of four strings (day, label, spoken and code) with generated equality and copy.
 */
package net.zalledor.shared.manager

data class WeekDay(val day: String, val label: String, val spoken: String, val code: String)
