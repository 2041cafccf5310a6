/*
 * Fetches a schedule's conflicts, cast to a JSON object.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

internal suspend fun loadConflicts(review: Review, id: String) = review.api.get("/schedules/$id/conflicts") as JsonObject
