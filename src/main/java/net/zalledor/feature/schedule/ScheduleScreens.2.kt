/*
 * Builds the schedule tab's list content and the two small cards it reuses. scheduleLazyBody reads
 * the caller's MutableState holders for mode, view, date and load results, then adds lazy list
 * items to match. Toggles and buttons write back into those same holders, so changing one rebuilds
 * the body with a different set of items. Taps leave the screen through onSelect as an id string
 * built by Grid, such as the ward roster id or a handoff id.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.datetime.LocalDate
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NoteCard
import net.zalledor.design.EmptyState
import net.zalledor.design.Segmented
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.l10n.K
import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.WardRoster

/**
 * Body of the schedule tab's list: the ward roster toggle when a ward is
 * known, then either the ward roster or the user's own schedule in week,
 * month or list view.
 */
@Suppress("LongParameterList")
private fun LazyListScope.scheduleLazyBody(
    wardName: String?,
    feed: ScheduleFeed,
    strings: Strings,
    rosterMode: MutableState<Boolean>,
    rosterLoad: MutableState<Load<WardRoster>>,
    retry: MutableIntState,
    roster: WardRoster,
    onSelect: (String) -> Unit,
    rosterSelection: MutableState<Boolean>,
    scheduleLoad: MutableState<Load<MySchedule>>,
    selectedDate: MutableState<LocalDate?>,
    showSwap: MutableState<Boolean>,
    scheduleView: MutableState<View>,
    displayedMonth: MutableState<LocalDate>,
    selectedWeek: MutableState<LocalDate>,
) {
    // The ward/mine toggle is only added when a ward name is known; without a ward there is no way
    // to change rosterMode from this list.
    if (wardName != null) {
        item {
            val modes = listOf(
                true to strings.get(K.nurseRosterWard),
                false to strings.get(K.rosterModeMine),
            )
            Segmented(
                selected = rosterMode.value,
                onSelect = { rosterMode.value = it },
                options = modes,
            )
            Spacer(Modifier.height(T.s4))
        }
    }

    // Both conditions are checked, so a leftover true rosterMode with no ward falls through to the
    // personal schedule instead of showing a roster.
    if (wardName != null && rosterMode.value) {
        when (val load = rosterLoad.value) {
            Load.Loading -> item { rosterLoadingItem() }
            is Load.Failed -> item { rosterFailedItem(load, strings, retry) }
            is Load.Ready -> item {
                rosterReadyItem(roster, strings, load, onSelect, rosterSelection)
            }
        }
        // Returning here keeps the personal schedule items from being appended below the roster
        // items.
        return
    }

    when (val load = scheduleLoad.value) {
        Load.Loading -> item { scheduleLoadingItem() }
        is Load.Failed -> item { scheduleFailedItem(load, strings, retry) }
        is Load.Ready -> {
            val value = load.value
            when {
                // An unpublished schedule shows only the empty state with the Next roster card as
                // its trailing content. The view toggle, navigation and grids are skipped.
                !value.published -> item {
                    EmptyState(
                        title = strings.get(K.scheduleNotPublished),
                        icon = NIcons.calendar,
                        action = { NextRosterEntry(strings, onSelect) },
                    )
                }
                else -> {
                    // Without a picked date the feed's first week is shown.
                    val date = selectedDate.value
                        ?: feed.firstWeek(value)
                    // The swap hint card stays in the list while showSwap is true. Its Cancel
                    // button clears the flag, which removes the card on the next rebuild.
                    if (showSwap.value) {
                        item {
                            NCard(startRule = Ink.accent) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(NIcons.swap, null, tint = Ink.primary)
                                    Spacer(Modifier.width(T.s3))
                                    Text(
                                        strings.get(K.newRequestSwapSub),
                                        style = TypeScale.label,
                                        color = Ink.primary,
                                        modifier = Modifier.weight(1f),
                                    )
                                    TextButton(onClick = { showSwap.value = false }) {
                                        Text(strings.get(K.cancel))
                                    }
                                }
                            }
                        }
                    }
                    // Stale data is still rendered in full; the offline note is added above it as
                    // a warning.
                    if (value.stale) {
                        item { NoteCard(strings.get(K.offlineBanner), NIcons.offline) }
                    }
                    item {
                        Segmented(
                            selected = scheduleView.value,
                            onSelect = { scheduleView.value = it },
                            options = listOf(
                                View.Week to strings.get(K.viewWeek),
                                View.Month to strings.get(K.viewMonth),
                                View.List to strings.get(K.viewList),
                            ),
                        )
                    }
                    // The navigation row gets the resolved date (picked or first week) plus the
                    // holders it may update: the view, the displayed month and the selected date.
                    item {
                        calendarNavItem(
                            feed, date, value, strings, scheduleView, displayedMonth, selectedDate,
                        )
                    }
                    // Whether the shown period is past depends on the view. Week checks the
                    // resolved date. Month checks the displayed month. List is never treated as
                    // past, so it never shows the Next roster card here.
                    val isPastPeriod = when (scheduleView.value) {
                        View.Week -> feed.pastPeriodWeek(value, date)
                        // The month is passed 1-based. kotlinx Month ordinals start at 0, so March
                        // (ordinal 2) is sent as 3.
                        View.Month -> feed.pastPeriodMonth(
                            value,
                            displayedMonth.value.year,
                            displayedMonth.value.month.ordinal + 1,
                        )
                        View.List -> false
                    }
                    if (isPastPeriod) {
                        item {
                            NextRosterEntry(strings, onSelect)
                        }
                    }
                    // Month is checked before emptiness, so the month grid appears even with no
                    // shifts. The empty state only replaces the week and list views.
                    if (scheduleView.value == View.Month) {
                        item { monthGridItem(feed, strings, onSelect, displayedMonth, retry) }
                    } else if (value.shifts.isEmpty()) {
                        item {
                            EmptyState(
                                title = strings.get(K.scheduleEmpty),
                                body = strings.get(K.scheduleEmptyBody),
                            )
                        }
                    } else if (scheduleView.value == View.Week) {
                        // The week grid receives the resolved date, so with nothing picked it
                        // opens on the feed's first week.
                        item { weekGridItem(feed, strings, value, date, onSelect, selectedWeek, retry) }
                    } else {
                        // List view shows every entry from feed.list in one card.
                        item { ListCard(feed.list(value), onSelect) }
                    }
                }
            }
        }
    }
}

/** The Next roster card; opens the ward roster. */
@Composable
private fun NextRosterEntry(strings: Strings, onSelect: (String) -> Unit) {
    // Tapping anywhere on the card sends the ward roster id through onSelect. The caller decides
    // what opening it means.
    NCard(
        startRule = Ink.accent,
        onClick = { onSelect(Grid.ID_WARD_ROSTER) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(NIcons.calendar, null, tint = Ink.primary)
            Spacer(Modifier.width(T.s3))
            Column(Modifier.weight(1f)) {
                Text(
                    strings.get(K.nextRoster),
                    style = TypeScale.label,
                    color = Ink.primary,
                )
                // The subtitle reuses the not-published text, so the card reads the same in the
                // past-period case and in the unpublished empty state.
                Text(
                    strings.get(K.scheduleNotPublished),
                    style = TypeScale.caption,
                    color = Ink.secondary,
                )
            }
            Icon(NIcons.chevronRight, null, tint = Ink.tertiary)
        }
    }
}

/**
 * Renders list-view entries as rows inside one card. Each row shows the day label, the title and a
 * subtitle, and the subtitle becomes a button when the entry has a handoff.
 */
@Composable
private fun ListCard(
    entries: List<net.zalledor.shared.schedule.ListEntry>,
    onSelect: (String) -> Unit,
) {
    net.zalledor.design.NCard {
        Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            for (entry in entries) {
                // Each row is at least T.tapMin tall so it meets the touch-target size. Its
                // accessibility description is the entry title alone, not the day or subtitle.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = T.tapMin)
                        .semantics { contentDescription = entry.title },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(entry.dayLabel, style = TypeScale.label, color = Ink.tertiary)
                    Spacer(Modifier.width(T.s3))
                    Text(
                        entry.title,
                        style = TypeScale.label,
                        color = Ink.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // Copying to a local lets the null check smart-cast, so the non-null id is
                    // captured by the click lambda.
                    val handoffId = entry.handoffId
                    if (handoffId != null) {
                        // The handoff id is wrapped by Grid.handoffId before being passed to
                        // onSelect, giving it the same id form as other selections.
                        TextButton(onClick = { onSelect(Grid.handoffId(handoffId)) }) {
                            Text(entry.subtitle)
                        }
                    } else {
                        // Without a handoff, the spacer and caption-styled subtitle take the
                        // button's place, keeping the gap after the title.
                        Spacer(Modifier.width(T.s2))
                        Text(entry.subtitle, style = TypeScale.caption, color = Ink.secondary)
                    }
                }
            }
        }
    }
}
