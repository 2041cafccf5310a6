package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.HolidaysAnswer

/** The answer of adding one holiday. */
internal suspend fun addHolidayAnswer(
    roster: HeadRoster,
    dept: String,
    from: String,
    iso: String,
    dates: MutableState<List<String>>,
): HolidaysAnswer = roster.addHoliday(dept, from, dates.value, iso)
