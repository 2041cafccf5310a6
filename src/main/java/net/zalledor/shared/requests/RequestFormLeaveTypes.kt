/*
 * Fetches the leave types and keeps only the object entries; a response that is not an array gives
 * an empty list.
 */
package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal suspend fun RequestForm.leaveTypes(): List<JsonObject> =
    (api.get("/leave-types") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
