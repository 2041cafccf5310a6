/*
 * One list entry for a join request, holding display text plus the raw object used later for the
 * review sheet.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

data class JoinRow(
    val id: String,
    val name: String,
    val place: String,
    val job: String,
    val submitted: String,
    internal val raw: JsonObject,
    val gender: String? = null,
)
