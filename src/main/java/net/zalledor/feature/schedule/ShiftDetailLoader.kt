package net.zalledor.feature.schedule

import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.ShiftDetailView

// Loads the detail view of a single assignment's shift.
internal suspend fun loadShiftDetail(feed: ScheduleFeed, assignmentId: String): ShiftDetailView =
    feed.shift(assignmentId)
