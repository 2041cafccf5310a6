package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient

/** Never-throw — same rationale as [attemptScheduleChanges]. */
suspend fun HomeFeed.attemptShiftTeam(api: ApiClient): Result<ShiftTeam?> =
    runCatching { fetchShiftTeam(api) }
