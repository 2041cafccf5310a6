/*
 * Fetches a schedule's unmet preferences, cast to a JSON object.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

internal suspend fun loadUnmet(review: Review, id: String) =
    review.api.get("/schedules/$id/unmet-preferences") as JsonObject
