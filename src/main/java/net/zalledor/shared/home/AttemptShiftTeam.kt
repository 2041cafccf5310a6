package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient
import kotlin.coroutines.cancellation.CancellationException

/** Never-throw — same rationale as [attemptScheduleChanges]. */
suspend fun HomeFeed.attemptShiftTeam(api: ApiClient): Result<ShiftTeam?> =
    runCatching { fetchShiftTeam(api) }.onFailure { if (it is CancellationException) throw it }
