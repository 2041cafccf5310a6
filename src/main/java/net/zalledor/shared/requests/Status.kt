/*
 * Pairs a display label with a Tone for showing a status.
 */
package net.zalledor.shared.requests

data class Status(
    val label: String,
    val tone: Tone,
)
