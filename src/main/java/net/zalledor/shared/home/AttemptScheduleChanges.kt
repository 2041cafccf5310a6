package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient
import kotlin.coroutines.cancellation.CancellationException

/** Never-throw: a failure comes back in the [Result] so one tile can fail
 *  without taking the rest of the home feed down with it. */
suspend fun HomeFeed.attemptScheduleChanges(api: ApiClient): Result<ScheduleChanges> =
    runCatching { fetchScheduleChanges(api) }.onFailure { if (it is CancellationException) throw it }
