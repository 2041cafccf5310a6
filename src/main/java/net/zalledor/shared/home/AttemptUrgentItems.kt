/*
 * Never-throw counterpart of fetchUrgentItems.
 */
package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * A failure here is distinct from an empty list.
 */
suspend fun HomeFeed.attemptUrgentItems(api: ApiClient): Result<List<UrgentItem>> =
    runCatching { fetchUrgentItems(api) }.onFailure { if (it is CancellationException) throw it }
