package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.HolidaysAnswer

/** The answer of removing one holiday. */
internal suspend fun removeHolidayAnswer(
    roster: HeadRoster,
    dept: String,
    from: String,
    d: String,
    dates: MutableState<List<String>>,
): HolidaysAnswer = roster.removeHoliday(dept, from, dates.value, d)
