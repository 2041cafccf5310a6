/*
 * Internal fetch behind attemptShiftTeam, decoding with a nullable serializer.
 */
package net.zalledor.shared.home

import kotlinx.serialization.builtins.nullable
import net.zalledor.shared.api.ApiClient

/** The current employee's shift team, or null when the server sends none. */
internal suspend fun fetchShiftTeam(api: ApiClient): ShiftTeam? {
    val raw = api.get("/employees/me/shift-team")
    // A JSON null yields null instead of throwing.
    return homeJson.decodeFromJsonElement(ShiftTeam.serializer().nullable, raw)
}
