/*
 * Holds one urgent item for the manager view; nullable fields may be absent.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/**
 * The JSON in raw is internal, visible only inside this module.
 */
data class UrgentView(
    val key: String,
    val title: String,
    val sub: String,
    val tone: Tint,
    val shiftCode: String?,
    val short: ShortView?,
    val offerLine: String?,
    val canFind: Boolean,
    val route: String?,
    internal val raw: JsonObject,
)
