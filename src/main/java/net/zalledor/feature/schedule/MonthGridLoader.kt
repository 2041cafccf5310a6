/*
 * Fetches one month's days from the feed, then hands them back to the feed to build the grid.
 */
package net.zalledor.feature.schedule

import kotlinx.datetime.LocalDate
import net.zalledor.shared.schedule.MonthGridView
import net.zalledor.shared.schedule.ScheduleFeed

// Loads the month's schedule and assembles it into the read-only month grid.
internal suspend fun loadMonthGrid(feed: ScheduleFeed, month: LocalDate): MonthGridView {
    // Only the date's year and month are read, so any day within the month gives the same grid.
    val y = month.year
    // 1-based month number.
    val m = month.monthNumber
    val days = feed.month(y, m)
    return feed.monthGrid(y, m, days)
}
