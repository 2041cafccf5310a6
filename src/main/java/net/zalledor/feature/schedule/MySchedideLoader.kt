package net.zalledor.feature.schedule

import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.ScheduleFeed

// Loads the viewer's own schedule through the shared `ScheduleFeed`.
internal suspend fun loadMySchedule(feed: ScheduleFeed): MySchedule = feed.mine()
