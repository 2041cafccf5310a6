package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/** Load one schedule. */
internal suspend fun loadSchedule(review: Review, id: String) = review.api.get("/schedules/$id") as JsonObject
