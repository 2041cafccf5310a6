package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/** A handover note together with its [history] of notes. */
@Serializable
data class HandoverNote(
    val body: String = "",
    val author: NoteAuthor? = null,
    val updatedAt: String? = null,
    val createdAt: String? = null,
    val history: List<HandoverNote> = emptyList(),
)
