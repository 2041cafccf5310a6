package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient
import kotlin.coroutines.cancellation.CancellationException

/** Never-throw variant — a network/server failure surfaces in the returned
 *  [Result] instead of throwing, so the screen can tolerate this endpoint
 *  failing without breaking the rest of the page. */
suspend fun HomeFeed.attemptOnDuty(api: ApiClient, dept: String): Result<OnDuty> =
    runCatching { fetchOnDuty(api, dept) }.onFailure { if (it is CancellationException) throw it }
