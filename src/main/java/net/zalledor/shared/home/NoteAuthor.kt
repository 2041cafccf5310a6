package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/** The note `author` relation. Both name fields are optional. */
@Serializable
data class NoteAuthor(
    val nameAr: String? = null,
    val nameEn: String? = null,
)
