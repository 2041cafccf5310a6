/*
 * Immutable shift description whose code, label, time, start, end, hours and coverage are all kept
 * as strings.
 */
package net.zalledor.shared.manager

data class WardShift(
    val code: String, val label: String, val time: String,
    val start: String, val end: String, val hours: String,
    val coverage: String,
)
