package net.zalledor.shared.manager

/** The version history for one schedule. */
internal suspend fun loadVersions(review: Review, id: String) = objects(review.api.get("/schedules/$id/versions"))
