/*
 * Composables that each render one item of a lazy schedule list, sharing state holders passed in
 * by the caller: a retry counter, the selected roster date, the view mode, and the month and week
 * anchor dates. Values are read and written through the accessor helpers (retryCount,
 * setRetryCount, monthDate, setMonthDate and similar). The failure items and the roster item cast
 * their Load argument to the expected subtype, so a mismatched load throws ClassCastException.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import java.net.URLEncoder

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

import net.zalledor.design.EmptyState
import net.zalledor.design.NIcons
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.WardData
import net.zalledor.shared.schedule.WardRoster

@Composable
private fun scheduleFailedItem(load: Load<*>, strings: Strings, retryCount: MutableIntState, itemScope: LazyItemScope) {
    // Retry adds one to the shared counter, and monthItem and weekItem pass that counter's current
    // value to their views.
    Failed(load as Load.Failed, strings) { setRetryCount(retryCount, retryCount(retryCount) + 1) }
}

@Composable
private fun rosterItem(
    roster: WardRoster,
    strings: Strings,
    load: Load<*>,
    onOpenPerson: (String) -> Unit,
    selectedDate: MutableState<LocalDate>,
    itemScope: LazyItemScope,
) {
    // Requires a Ready load whose value is WardData, or one of the two casts throws.
    val data = (load as Load.Ready<*>).value as WardData
    val date by selectedDate
    // The person name is form-encoded as UTF-8, so "Ana Li" with id 7 gives
    // "/ward/person/7?name=Ana+Li".
    WardRosterView(
        roster = roster,
        strings = strings,
        data = data,
        selectedDate = date,
        onDateSelected = { setSelectedDate(selectedDate, it) },
        onPersonClick = { id, name -> onOpenPerson("/ward/person/$id?name=${URLEncoder.encode(name, "UTF-8")}") },
    )
}

@Composable
private fun rosterFailedItem(load: Load<*>, strings: Strings, retryCount: MutableIntState, itemScope: LazyItemScope) {
    Failed(load as Load.Failed, strings) { setRetryCount(retryCount, retryCount(retryCount) + 1) }
}

@Composable
private fun periodBarItem(
    feed: ScheduleFeed,
    date: LocalDate,
    schedule: MySchedule,
    strings: Strings,
    view: MutableState<View>,
    monthDate: MutableState<LocalDate>,
    weekDate: MutableState<LocalDate>,
    itemScope: LazyItemScope,
) {
    val view by view
    PeriodBar(
        label = when (view) {
            View.Week -> feed.weekLabel(date)
            // The Month ordinal is zero-based, so adding one gives 1 to 12; March has ordinal 2
            // and is passed as 3.
            View.Month -> feed.monthLabel(monthDate(monthDate).year, monthDate(monthDate).month.ordinal + 1)
            View.List -> feed.listLabel(schedule)
        },
        strings = strings,
        onPrevious = when (view) {
            // Week paging steps from the date parameter, not from the value stored in weekDate.
            View.Week -> { { setWeekDate(weekDate, date.minus(DatePeriod(days = 7))) } }
            View.Month -> { { setMonthDate(monthDate, monthDate(monthDate).minus(DatePeriod(months = 1))) } }
            View.List -> null
        },
        onNext = when (view) {
            View.Week -> { { setWeekDate(weekDate, date.plus(DatePeriod(days = 7))) } }
            View.Month -> { { setMonthDate(monthDate, monthDate(monthDate).plus(DatePeriod(months = 1))) } }
            View.List -> null
        },
    )
}

@Composable
private fun monthItem(
    feed: ScheduleFeed,
    strings: Strings,
    onSelect: (String) -> Unit,
    monthDate: MutableState<LocalDate>,
    retryCount: MutableIntState,
    itemScope: LazyItemScope,
) {
    MonthView(feed, strings, monthDate(monthDate), retryCount(retryCount), onSelect)
}

@Composable
private fun weekItem(
    feed: ScheduleFeed,
    strings: Strings,
    schedule: MySchedule,
    date: LocalDate,
    onSelect: (String) -> Unit,
    selectedWards: MutableState<Set<String>>,
    retryCount: MutableIntState,
    itemScope: LazyItemScope,
) {
    WeekView(feed, strings, schedule, date, selectedWards(selectedWards), retryCount(retryCount), onSelect)
}

/**
 * Shared by both failure items; retry is the caller's action and runs only from the button.
 */
@Composable
private fun Failed(load: Load.Failed, strings: Strings, retry: () -> Unit) {
    // A forbidden load shows a fixed message and no retry button.
    if (load.forbidden) {
        EmptyState(strings[K.forbiddenTitle], strings[K.forbiddenBody], icon = NIcons.lock, reference = load.ref)
    } else {
        // Other failures show their own text with a retry button.
        EmptyState(load.text, icon = NIcons.warnOutline, reference = load.ref) {
            TonalButton(retry) { Text(strings[K.retry], style = TypeScale.label) }
        }
    }
}
