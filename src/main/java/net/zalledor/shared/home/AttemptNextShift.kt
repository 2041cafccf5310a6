/*
 * Never-throw counterpart of fetchNextShift.
 */
package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient

/**
 * Request and decode errors both become failures.
 */
suspend fun HomeFeed.attemptNextShift(api: ApiClient): Result<NextShiftAnswer> =
    runCatching { fetchNextShift(api) }
