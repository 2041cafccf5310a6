/*
 * Holds a fetched roster window with its bookable and published date bounds, and checks dates
 * against those bounds with both ends counted inclusively.
 */
package net.zalledor.shared.requests

import kotlinx.datetime.LocalDate

/**
 * The fetched roster window.
 */
data class RosterWindow(
    val today: LocalDate,
    val firstOpen: LocalDate,
    val lastOpen: LocalDate,
    /** The published roster horizon; null when nothing is published. */
    val publishedUntil: LocalDate?,
    val shifts: List<Choice>,
    val shiftTimes: Map<String, String>,
    val offDaysMax: Int?,
    val offDaysLeft: Int?,
) {
    /**
     * A day counts as published only when a horizon exists and the day is on or before it, so the
     * horizon day itself is published.
     */
    fun isPublished(day: LocalDate): Boolean =
        publishedUntil != null && day <= publishedUntil

    /** The whole [from]..[to] range lies inside the bookable range. */
    fun fitsNext(from: LocalDate, to: LocalDate): Boolean =
        from >= firstOpen && to <= lastOpen
}
