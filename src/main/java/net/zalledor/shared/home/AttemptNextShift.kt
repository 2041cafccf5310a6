/*
 * Never-throw counterpart of fetchNextShift.
 */
package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Request and decode errors both become failures.
 */
suspend fun HomeFeed.attemptNextShift(api: ApiClient): Result<NextShiftAnswer> =
    runCatching { fetchNextShift(api) }
        .onFailure { if (it is CancellationException) throw it }
