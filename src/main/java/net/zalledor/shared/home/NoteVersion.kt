package net.zalledor.shared.home

/** One entry in a note's version history — displayed, never interpreted. */
data class NoteVersion(
    val author: String,
    val stamp: String?,
    val body: String,
)
