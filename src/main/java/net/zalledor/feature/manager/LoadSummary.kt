package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StoreReviews

// Load the review summary for the current filter.
suspend fun loadSummary(reviews: StoreReviews, filter: MutableState<ReviewFilter>): ReviewSummary =
    reviews.summary(filter.value)
