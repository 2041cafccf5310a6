/*
 * Loads the user's roster requests. A non-array response gives an empty list, and non-object
 * elements are dropped.
 */
package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal suspend fun Requests.mineRoster(): List<JsonObject> =
    kind { (api.get("/employees/me/roster-requests") as? JsonArray).orEmpty().filterIsInstance<JsonObject>() }
