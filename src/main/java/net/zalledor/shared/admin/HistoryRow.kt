package net.zalledor.shared.admin

import net.zalledor.shared.requests.Tone

/** One history entry: a state with its tone, place, time and reason. */
data class HistoryRow(
    val state: String,
    val tone: Tone,
    val place: String,
    val at: String?,
    val reason: String?,
)
