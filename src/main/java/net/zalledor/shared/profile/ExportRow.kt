package net.zalledor.shared.profile

import net.zalledor.shared.requests.Tone

/** One export as the list shows it. */
data class ExportRow(
    val id: String,
    val state: String,
    val tone: Tone,
    val requested: String?,
    val until: String?,
    val downloadable: Boolean,
)
