/*
 * A plain value holding an id, an optional type id, an optional date range and a note.
 */
package net.zalledor.shared.requests

import kotlinx.datetime.LocalDate

data class Returned(
    val id: String,
    val typeId: String?,
    val from: LocalDate?,
    val to: LocalDate?,
    val note: String,
)
