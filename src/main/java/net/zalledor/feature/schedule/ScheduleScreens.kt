/*
 * The schedule screens: ScheduleScreen (my schedule by week, month and list, or the ward roster),
 * ShiftDetailScreen, WardPersonScreen, and the pieces they share; each part below opens with a
 * note of its own.
 *
 * Composable pieces of a schedule screen: bar content that adds a share icon after the caller's
 * own actions, a PDF pill, and a pull-to-refresh list body. None of them holds state of its own.
 * Each writes into MutableState flags that the caller owns, so the caller has to watch those flags
 * and act on them.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import net.zalledor.design.BarIcon
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorRecovery
import net.zalledor.design.FactRow
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.RecoveryAction
import net.zalledor.design.Segmented
import net.zalledor.design.ShiftChip
import net.zalledor.design.ShiftPalette
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.notifications.PushArrivals
import net.zalledor.shared.schedule.DayRowView
import net.zalledor.shared.schedule.ListRowView
import net.zalledor.shared.schedule.MonthGridView
import net.zalledor.shared.schedule.MonthSchedule
import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.Sharing
import net.zalledor.shared.schedule.ShiftDetailView
import net.zalledor.shared.schedule.ShiftLineView
import net.zalledor.shared.schedule.WardData
import net.zalledor.shared.schedule.WardRoster

@Composable
internal fun shareBarContent(
  content: @Composable () -> Unit,
  showShare: Boolean,
  title: String?,
  strings: Strings,
  dismissed: MutableState<Boolean>,
  shareRequested: MutableState<Boolean>,
  scope: RowScope,
) {
  content()
  // With no title the dismissed flag is ignored. With a title, dismissed true hides the icon; for
  // example, title "Ward A" with dismissed true shows nothing.
  if (showShare && (title == null || !dismissed.value)) {
    // The tap only raises shareRequested, and nothing here clears it.
    BarIcon(
      icon = NIcons.share,
      contentDescription = strings[K.shareTitle],
      onClick = { shareRequested.value = true },
    )
  }
}

/** The PDF entry sits with the other bar actions. */
@Composable
private fun pdfBarContent(
  title: String?,
  pdf: RosterPdf,
  pdfRequested: MutableState<Boolean>,
  scope: RowScope,
) {
  // The pill appears only when a title exists, and a tap raises pdfRequested.
  if (title != null) PdfPill(pdf = pdf, onClick = { pdfRequested.value = true })
}

@Composable
internal fun scheduleBody(
  refreshRequested: MutableState<Boolean>,
  refreshTick: MutableIntState,
  title: String?,
  strings: Strings,
  wardView: MutableState<Boolean>,
  roster: WardRoster,
  onSelect: (String) -> Unit,
  feed: ScheduleFeed,
  view: MutableState<View>,
  wardData: MutableState<Load<WardData>>,
  wardWeek: MutableState<LocalDate?>,
  mine: MutableState<Load<MySchedule>>,
  myWeek: MutableState<LocalDate?>,
  pickSwap: MutableState<Boolean>,
  month: MutableState<LocalDate>,
  changed: MutableState<Set<String>>,
  padding: PaddingValues,
) {
  // The spinner follows refreshRequested, so it stays visible until something else sets the flag
  // to false.
  PullToRefreshBox(
    isRefreshing = refreshRequested.value,
    onRefresh = {
      refreshRequested.value = true
      refreshTick.intValue++
    },
    modifier = Modifier.padding(padding).fillMaxSize(),
  ) {
    LazyColumn(
      contentPadding = pagePadding(T.gutter, T.s4),
      verticalArrangement = Arrangement.spacedBy(T.s2),
    ) {
      // These arguments are positional, so swapping any two changes which flag each list slot
      // receives.
      scheduleLazyBody(
        title,
        feed,
        strings,
        wardView,
        wardData,
        refreshTick,
        roster,
        onSelect,
        wardWeek,
        mine,
        myWeek,
        pickSwap,
        view,
        month,
        changed,
      )
    }
  }
}

/*
 * Shows either the user's own shifts or a ward roster, depending on whether the feed names a ward.
 * One integer generation drives all loading: a fetch effect keyed on it reloads changed days, the
 * own schedule and any ward data, while push arrivals, stamp polling, retry and pull-to-refresh
 * only increment it. Each fetch goes through load, so the bodies see only Loading, Ready or
 * Failed. Share and PDF sheets open from flags that the toolbar buttons set.
 */

// Runs a fetch and wraps its outcome: cancellation passes through, any other error becomes Load.Failed.
private suspend fun <T> load(s: Strings, block: suspend () -> T): Load<T> = try {
    Load.Ready(block())
} catch (e: CancellationException) {
    // Rethrowing lets cancellation stop the coroutine; without it, leaving the screen mid-fetch
    // would show an error instead.
    throw e
} catch (t: Throwable) {
    // The second argument is true only for Failure.Forbidden, which keeps access denial apart from
    // other errors.
    Load.Failed(
        failureText(t, s),
        t is Failure.Forbidden,
        failureReference(t, s),
    )
}

@Composable
fun ScheduleScreen(
    feed: ScheduleFeed,
    ward: WardRoster,
    s: Strings,
    pdf: RosterPdf,
    sharing: Sharing,
    onOpen: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Jump target handed over once by the feed.
    val focus = remember { feed.takeFocus() }
    val dept = feed.ward
    val pickSwap = remember { mutableStateOf(feed.takePickSwap()) }
    // Starts true only for a ward with no jump target and no pending swap pick; rememberSaveable
    // keeps later changes across recreation.
    val wardView = rememberSaveable { mutableStateOf(dept != null && focus == null && !pickSwap.value) }
    val week = remember { mutableStateOf<LocalDate?>(null) }
    val wardData = remember { mutableStateOf<Load<WardData>>(Load.Loading) }
    val view = rememberSaveable { mutableStateOf(View.Week) }

    val myWeek = remember { mutableStateOf(focus) }
    // Starts on the first day of today's month, so the 17th becomes the 1st of the same month and
    // year.
    val month = remember {
        val today = feed.today
        mutableStateOf(LocalDate(today.year, today.month, 1))
    }

    // Starting at 0 makes the first composition load once; each increment restarts the fetch
    // effect and cancels a fetch still in flight.
    val generation = remember { mutableIntStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    val mine = remember { mutableStateOf<Load<MySchedule>>(Load.Loading) }
    val changed = remember { mutableStateOf(emptySet<String>()) }

    // Every generation bump reloads the changed days, the own schedule and the ward.
    LaunchedEffect(generation.intValue) {
        changed.value = feed.changedDays()
        mine.value = load(s) { loadMySchedule(feed) }
        if (dept != null) wardData.value = load(s) { loadWardData(ward, dept) }
        // Cleared only after every load finishes, so the refresh indicator covers the whole
        // reload.
        refreshing.value = false
    }

    // Push arrivals after the first emission trigger a reload.
    LaunchedEffect(Unit) {
        // Dropping the first emission means only later arrivals bump the generation.
        PushArrivals.tick.drop(1).collect { generation.intValue++ }
    }
    // Polls the ward's stamp; a changed key bumps the generation and so reloads everything.
    if (dept != null) {
        LaunchedEffect(dept) {
            var period: String? = null
            var interval = 15
            var ticks = 0
            while (true) {
                val stamp = ward.stamp(dept)
                if (stamp != null) {
                    // The first stamp only records its key because period is still null; keys A,
                    // A, B bump once.
                    if (period != null && period != stamp.key) generation.intValue++
                    period = stamp.key
                    // The stamp's pollSeconds replaces the starting 15, and a successful stamp
                    // resets the miss count.
                    interval = stamp.pollSeconds
                    ticks = 0
                } else {
                    ticks += 1 // no stamp: keep the period and count the miss
                }
                delay(Messaging.pollDelay(interval.seconds, ticks))
            }
        }
    }

    val data = (wardData.value as? Load.Ready)?.value
    val wardTitle = data?.let {
        // Uses the chosen week, or the ward's first week when none is chosen; stays null until
        // ward data is Ready.
        ward.title(week.value ?: ward.firstWeek(it))
    }

    var showPdf by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    // False while loading or failed, which hides the share button.
    val published = (mine.value as? Load.Ready)?.value?.published == true

    val sharePdf = rememberPdfShare(pdf)
    if (showPdf && dept != null) {
        RosterPdfSheet(pdf, dept, sharePdf) { showPdf = false }
    }
    if (showShare) {
        ShareSheet(sharing, pdf, ShareSubject.mine) { showShare = false }
    }

    NScreen(
        title = if (dept != null && wardTitle != null) wardTitle else s.get(K.myScheduleTitle),
        onBack = onBack,
        backLabel = s.get(K.back),
        actions = {
            actions()
            if (published && (dept == null || wardView.value)) BarIcon(NIcons.share, s[K.shareTitle]) { showShare = true }
        },
        bottomBar = {
            if (dept != null) PdfPill(pdf) { showPdf = true }
        },
    ) { innerPadding ->
        // Retry and pull-to-refresh both bump the generation; the fetch effect clears the flag.
        // The body shows the ward roster or the own schedule, each loading, failed or ready.
        scheduleBody(
            refreshing, generation, dept, s, wardView, ward, onOpen, feed,
            view, wardData, week, mine, myWeek, pickSwap, month, changed, innerPadding,
        )
    }
}

/*
 * Builds the schedule tab's list content and the two small cards it reuses. scheduleLazyBody reads
 * the caller's MutableState holders for mode, view, date and load results, then adds lazy list
 * items to match. Toggles and buttons write back into those same holders, so changing one rebuilds
 * the body with a different set of items. Taps leave the screen through onSelect as an id string
 * built by Grid, such as the ward roster id or a handoff id.
 */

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
    rosterLoad: MutableState<Load<WardData>>,
    retry: MutableIntState,
    roster: WardRoster,
    onSelect: (String) -> Unit,
    rosterSelection: MutableState<LocalDate?>,
    scheduleLoad: MutableState<Load<MySchedule>>,
    selectedDate: MutableState<LocalDate?>,
    showSwap: MutableState<Boolean>,
    scheduleView: MutableState<View>,
    displayedMonth: MutableState<LocalDate>,
    changedDays: MutableState<Set<String>>,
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
            Load.Loading -> item { LoadingSkeleton(6, 40) }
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
        Load.Loading -> item { LoadingSkeleton(4, 64) }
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
                        item { weekGridItem(feed, strings, value, date, onSelect, changedDays, retry) }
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
        onClick = { onSelect("/ward") },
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

/*
 * Composables that each render one item of a lazy schedule list, sharing state holders passed in
 * by the caller: a retry counter, the selected roster date, the view mode, and the month and week
 * anchor dates. Values are read and written through the accessor helpers (retryCount,
 * setRetryCount, monthDate, setMonthDate and similar). The failure items and the roster item cast
 * their Load argument to the expected subtype, so a mismatched load throws ClassCastException.
 */

@Composable
private fun scheduleFailedItem(load: Load<*>, strings: Strings, retryCount: MutableIntState) {
    // Retry adds one to the shared counter, and monthGridItem and weekGridItem pass that counter's
    // current value to their views.
    Failed(load as Load.Failed, strings) { setRetryCount(retryCount, retryCount(retryCount) + 1) }
}

@Composable
private fun rosterReadyItem(
    roster: WardRoster,
    strings: Strings,
    load: Load<*>,
    onOpenPerson: (String) -> Unit,
    selectedDate: MutableState<LocalDate?>,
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
private fun rosterFailedItem(load: Load<*>, strings: Strings, retryCount: MutableIntState) {
    Failed(load as Load.Failed, strings) { setRetryCount(retryCount, retryCount(retryCount) + 1) }
}

@Composable
private fun calendarNavItem(
    feed: ScheduleFeed,
    date: LocalDate,
    schedule: MySchedule,
    strings: Strings,
    view: MutableState<View>,
    monthDate: MutableState<LocalDate>,
    weekDate: MutableState<LocalDate?>,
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
private fun monthGridItem(
    feed: ScheduleFeed,
    strings: Strings,
    onSelect: (String) -> Unit,
    monthDate: MutableState<LocalDate>,
    retryCount: MutableIntState,
) {
    MonthView(feed, strings, monthDate(monthDate), retryCount(retryCount), onSelect)
}

@Composable
private fun weekGridItem(
    feed: ScheduleFeed,
    strings: Strings,
    schedule: MySchedule,
    date: LocalDate,
    onSelect: (String) -> Unit,
    changedDays: MutableState<Set<String>>,
    retryCount: MutableIntState,
) {
    WeekView(feed, strings, schedule, date, changedDays(changedDays), retryCount(retryCount), onSelect)
}

// The holders the items read and write through.
private fun retryCount(state: MutableIntState): Int = state.intValue
private fun setRetryCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun monthDate(state: MutableState<LocalDate>): LocalDate = state.value
private fun setMonthDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setWeekDate(state: MutableState<LocalDate?>, value: LocalDate) { state.value = value }
private fun setSelectedDate(state: MutableState<LocalDate?>, value: LocalDate) { state.value = value }
private fun changedDays(state: MutableState<Set<String>>): Set<String> = state.value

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

/*
 * Compose pieces for the schedule feature: a period bar with previous and next step buttons around
 * a centred label, and a week view of day rows. WeekView keeps loaded months in remembered state
 * keyed by date and loadGeneration. A LaunchedEffect with the same keys fills that state from
 * feed.monthsFor, and every recomposition passes the current months to feed.week.
 */

@Composable
private fun PeriodBar(
    label: String,
    strings: Strings,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
) {
    // The label takes weight(1f), so it fills the space between the buttons and the buttons keep
    // their fixed places.
    Row(Modifier.fillMaxWidth().padding(vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
        StepButton(NIcons.previous, strings.get(K.periodPrevious), onPrevious)
        // The "tnum" OpenType feature gives digits equal widths, so the label keeps a steady width
        // as numbers change.
        Text(
            label, style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            color = Ink.primary, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        StepButton(NIcons.next, strings.get(K.periodNext), onNext)
    }
}

/** Loads the months for [date], then recomposes this week. */
@Composable
private fun WeekView(
    feed: ScheduleFeed,
    strings: Strings,
    schedule: MySchedule,
    date: LocalDate,
    changedDays: Set<String>,
    loadGeneration: Int,
    onOpenShift: (String) -> Unit,
) {
    // loadGeneration is part of the key purely to re-run this load when it changes.
    val monthsState = remember(date, loadGeneration) { mutableStateOf<List<MonthSchedule>>(emptyList()) }
    // A new date or generation cancels the running load and starts a fresh one, and the re-keyed
    // state first resets to empty.
    LaunchedEffect(date, loadGeneration) { monthsState.value = feed.monthsFor(date) }
    // On the first pass the month list is still empty, and the week is rebuilt once the effect
    // writes its result.
    val days = feed.week(schedule, date, monthsState.value, changedDays)
    Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
        days.forEach { DayRow(it, strings) { id -> monthGridOpenShift(onOpenShift, id) } }
    }
}

/*
 * Draws one schedule day as a rounded, bordered card. The card has a fixed-width date column, a
 * thin divider and a weighted shift column, with an optional "updated" marker and in-charge star
 * at the end. All text and flags come ready-made from DayRowView, so this code only handles
 * layout, colours and taps. A tap sends the day's assignment id to onOpen, and that happens only
 * when the id is present.
 */

@Composable
private fun DayRow(view: DayRowView, strings: Strings, onOpen: (String) -> Unit) {
    // The whole row is clickable when the day has an assignment.
    val accent = if (view.isToday) Ink.accent else Ink.line
    // Copying the id into a local val lets the null check smart-cast it to String, so the
    // clickable lambda can pass it straight to onOpen.
    val assignmentId = view.assignmentId
    // IntrinsicSize.Min gives the row a definite height equal to its tallest child, which lets the
    // divider's fillMaxHeight match the content height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surface)
            .border(BorderStroke(1.dp, accent), RoundedCornerShape(T.rSm))
            .then(
                if (assignmentId != null) {
                    // clickable comes after clip, so the ripple follows the rounded shape, and
                    // before padding, so the padded area also takes taps.
                    Modifier.clickable { onOpen(assignmentId) }
                } else {
                    // Without an assignment the empty Modifier leaves the chain unchanged, so the
                    // row has no click handling or click semantics.
                    Modifier
                },
            )
            .padding(horizontal = T.s4, vertical = T.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Date block
        Column(
            modifier = Modifier.width(T.tapMin),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Single-line date texts keep the column inside its T.tapMin width.
            Text(view.dayShort, color = Ink.quiet, style = TypeScale.caption, maxLines = 1)
            Text(view.dayNumber, color = Ink.primary, style = TypeScale.heading, maxLines = 1)
        }
        Spacer(Modifier.width(T.s4))
        // A 1dp vertical line that separates the date block from the shift block.
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Ink.line),
        )
        Spacer(Modifier.width(T.s4))
        // Shift block
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (view.chipIsPlaceholder) {
                    // A placeholder chip is hidden from accessibility services.
                    Box(Modifier.clearAndSetSemantics { }, contentAlignment = Alignment.TopStart) {
                        // The placeholder chip is still drawn, so it takes the same space and
                        // titles line up across rows, but the empty semantics block hides it from
                        // accessibility services.
                        ShiftChip(view.chip)
                    }
                } else {
                    ShiftChip(view.chip)
                }
                Spacer(Modifier.width(T.s2))
                // Truncating the title with an ellipsis keeps it in the weighted column, so the
                // trailing marker and star keep their width.
                Text(
                    view.title,
                    color = Ink.primary,
                    style = TypeScale.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(3.dp))
            // A null line or subline adds nothing, leaving only the 3dp spacer under the title.
            view.line?.let { ShiftLine(it) }
            view.subline?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
        }
        // "Updated" dot, shown together with a text label.
        if (view.changed) {
            Spacer(Modifier.width(T.s2))
            // The dot's colour follows Ink.dark, and it has no description, so the label beside it
            // carries the meaning.
            Box(
                Modifier
                    .size(T.s2)
                    .clip(CircleShape)
                    .background(if (Ink.dark) T.infoDark else T.info),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                strings[K.scheduleUpdated],
                color = Ink.secondary,
                style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        if (view.inCharge) {
            Spacer(Modifier.width(T.s2))
            // The content description lets accessibility services announce in-charge days. When
            // both flags are set, the star comes after the updated label.
            Icon(
                NIcons.star,
                contentDescription = strings[K.shiftInCharge],
                modifier = Modifier.size(16.dp),
                tint = Ink.warn,
            )
        }
    }
}

/*
 * Renders schedule rows as one rounded card: ListCard draws each row's title, a secondary line
 * from ShiftLine and a shift chip, and separates rows with hairlines. Tapping a row does not
 * navigate by itself; it passes a path built from the row's assignment id to the caller's onOpen
 * callback.
 */

/** Time · department, the secondary line under a shift row. */
@Composable
private fun ShiftLine(line: ShiftLineView) {
    // Time and department are each optional, and FlowRow lets the department move to a new line
    // when both do not fit on one.
    FlowRow(verticalArrangement = Arrangement.Center) {
        line.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
        line.department?.let {
            Text(
                " \u00B7 " + it,
                style = TypeScale.caption,
                color = Ink.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A grouped list of rows, hairline-separated, in one soft card. */
@Composable
private fun ListCard(rows: List<ListRowView>, onOpen: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // A hairline goes only before rows after the first, so three rows get two separators; an
        // empty list yields a card with no rows.
        rows.forEachIndexed { i, row ->
            if (i > 0) HairLine()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen("/schedule/shift/" + row.assignmentId) }
                    .padding(T.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column whatever width the spacer and chip leave, so a
                // long title is cut with an ellipsis instead of pushing the chip out of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        row.title,
                        style = TypeScale.label,
                        color = Ink.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    ShiftLine(row.line)
                }
                Spacer(Modifier.width(T.s3))
                // The chip stays at the row's end, vertically centred with the text column.
                ShiftChip(row.code)
            }
        }
    }
}

/*
 * Loads one month of the schedule feed and shows a skeleton, a retry prompt or the grid in a card;
 * a new date or generation restarts the load from the loading state.
 */

// Loads the month grid and shows a skeleton, a retry prompt or the grid.
@Composable
private fun MonthView(
    feed: ScheduleFeed,
    strings: Strings,
    date: LocalDate,
    generation: Int,
    onOpen: (String) -> Unit,
) {
    // Keyed on date and generation, so a change to either resets the state to Loading.
    var state by remember(date, generation) { mutableStateOf<Load<MonthGridView>>(Load.Loading) }
    // Unkeyed, so a retry only reruns the effect and the state keeps its failure until the new
    // load ends.
    var attempt by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(date, generation, attempt) {
        state = load(strings) { loadMonthGrid(feed, date) }
    }
    when (val ready = state) {
        Load.Loading -> LoadingSkeleton(1, 340)
        is Load.Failed -> Failed(ready, strings) { attempt += 1 }
        is Load.Ready -> MonthGrid(ready.value, onOpen)
    }
}

@Composable
private fun MonthGrid(view: MonthGridView, onOpen: (String) -> Unit) {
    // The card only frames the content; a tapped day's assignment opens its shift.
    NCard {
        MonthGridContent(view) { monthGridOpenShift(onOpen, it) }
    }
}

/*
 * Shows one shift's details by loading a ShiftDetailView from the feed into a Load state, then
 * drawing a skeleton, an error with a retry button, or the detail cards. One counter drives every
 * reload: both retry and pull-to-refresh increment it, which restarts the LaunchedEffect that
 * calls the feed. The screen leaves only through the onBack and onOpen callbacks, and onOpen
 * receives route strings.
 */

/**
 * Builds the shift route from the id, so an id of 42 opens "/schedule/shift/42".
 */
private fun monthGridOpenShift(onOpen: (String) -> Unit, id: String) = onOpen("/schedule/shift/$id")

@Composable
fun ShiftDetailScreen(
    feed: ScheduleFeed,
    s: Strings,
    assignmentId: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Starts as Loading, so the skeleton shows on the first frame before the effect has run.
    val data = remember { mutableStateOf<Load<ShiftDetailView>>(Load.Loading) }
    // Its value is used only as the effect key, so each increment cancels any running load and
    // starts a new one.
    val refreshTick = remember { mutableIntStateOf(0) }
    // Set only by pull-to-refresh, so the spinner is shown only while a pull-triggered reload is
    // running.
    val refreshing = remember { mutableStateOf(false) }
    // Reloads whenever the tick changes; clears the refreshing flag once the load finishes.
    LaunchedEffect(refreshTick.intValue) {
        // The result replaces the whole state, so a failed refresh swaps the visible cards for the
        // error view.
        data.value = load(s) { loadShiftDetail(feed, assignmentId) }
        refreshing.value = false
    }
    NScreen(
        title = s[K.shiftDetailTitle],
        onBack = onBack,
        backLabel = s[K.back],
        bottomBar = {
            // The shift's assignment id is passed as the jobId query parameter of the clock route,
            // which no screen answers yet (README).
            if (data.value is Load.Ready) {
                Button(onClick = { onOpen("/time/clock?jobId=$assignmentId") }, Modifier.padding(T.gutter)) {
                    Text(s[K.clockHere])
                }
            }
        },
    ) { pad ->
        shiftDetailContent(refreshing, refreshTick, s, onOpen, data, pad)
    }
}

/*
 * Renders the shift detail screen from a load state and turns its actions into navigation
 * requests. The composable reads load and emits one set of list items for each of Loading, Failed
 * and Ready. Pull-to-refresh and the error retry both only increment the reload counter, so the
 * actual fetch belongs to whoever observes that counter. The helper functions below build
 * routes from the shown ShiftDetailView and hand them to the nav callback, so the layout code
 * itself holds no navigation targets.
 */

// region Shift detail

/**
 * The body of the shift detail screen: a pull-to-refresh list with the hero, the
 * detail rows divided by hairlines, the colleagues on shift, and the swap and
 * emergency leave actions (or the notes on why they are blocked).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList")
internal fun shiftDetailContent(
    refreshing: MutableState<Boolean>,
    reload: MutableIntState,
    strings: Strings,
    nav: (String) -> Unit,
    load: MutableState<Load<ShiftDetailView>>,
    padding: PaddingValues,
) {
    // Pulling sets refreshing to true and increments reload. Nothing in this function sets
    // refreshing back to false, so the indicator stays until the owner of that state clears it.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            refreshing.value = true
            reload.intValue = reload.intValue + 1
        },
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
    ) {
        // Every branch below adds items to this one list, so the loading, error and ready states
        // all scroll and can all be pulled to refresh.
        LazyColumn(
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s4),
        ) {
            when (val current = load.value) {
                Load.Loading ->
                    item {
                        // While loading, the list holds a single item: a 20 dp spinner with a 2 dp
                        // stroke.
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                is Load.Failed ->
                    item {
                        // Offline is inferred from the failure text with a case-insensitive
                        // substring match. For example, a reason of "No Internet connection"
                        // contains "internet" and picks the offline title, body and outbox label.
                        // A reason of "Server returned 500" falls through to the generic ones.
                        val offline =
                            current.text.contains("offline", true) || current.text.contains("internet", true)
                        ErrorRecovery(
                            title = strings.get(if (offline) K.errOfflineTitle else K.errGenericTitle),
                            body = strings.get(if (offline) K.errOfflineBody else K.errGenericBody),
                            action =
                                RecoveryAction(strings.get(if (offline) K.errActionOutbox else K.errActionRetry)) {
                                    // Both action labels run the same code: increment reload to
                                    // ask for a new load. Unlike pull-to-refresh, this leaves
                                    // refreshing untouched, so no refresh indicator is shown for
                                    // the retry.
                                    reload.intValue = reload.intValue + 1
                                },
                            modifier = Modifier.widthIn(max = 360.dp),
                        )
                    }
                is Load.Ready -> {
                    // The view is read once from the value matched by when, so every item added in
                    // this pass is built from the same snapshot of the shift.
                    val view = current.value
                    item { Hero(view, strings) }

                    // The detail rows, divided by hairlines.
                    item {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(T.r))
                                .background(MaterialTheme.colorScheme.surface)
                                .padding(horizontal = T.s5),
                        ) {
                            // A hairline goes before every row except the first. For example,
                            // three fields give three rows separated by two lines. An empty list
                            // leaves only the rounded, padded surface.
                            view.fields.forEachIndexed { index, field ->
                                if (index > 0) HairLine()
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = T.s4),
                                ) {
                                    Text(field.label, color = Ink.quiet, style = TypeScale.label)
                                    Spacer(Modifier.width(T.s4))
                                    // weight(1f) gives the value all the width left after the
                                    // label and the gap, and End alignment pins it to the right
                                    // edge. A long value wraps inside that space instead of
                                    // pushing the label aside.
                                    Text(
                                        field.value,
                                        color = Ink.primary,
                                        style = TypeScale.label,
                                        textAlign = TextAlign.End,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }

                    // Colleagues; the one in charge carries a star.
                    if (view.colleagues.isNotEmpty()) {
                        // The header and the list are separate items, and both are skipped
                        // together when the colleague list is empty, so no empty section is shown.
                        item {
                            Text(
                                strings.get(K.colleagues),
                                color = Ink.quiet,
                                style = TypeScale.eyebrow,
                            )
                        }
                        item {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(T.rSm))
                                    .background(MaterialTheme.colorScheme.surface),
                            ) {
                                view.colleagues.forEachIndexed { index, colleague ->
                                    if (index > 0) HairLine()
                                    Row(
                                        Modifier.padding(T.s4),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A 34 dp circle on the surface-variant colour holds the
                                        // colleague's initial, centred.
                                        Box(
                                            Modifier
                                                .size(34.dp)
                                                .clip(CircleShape)
                                                .background(MaterialTheme.colorScheme.surfaceVariant),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Text(colleague.initial, color = Ink.secondary, style = TypeScale.label)
                                        }
                                        Spacer(Modifier.width(T.s3))
                                        // weight(1f) lets the name and role take the middle of the
                                        // row, which keeps the star, when present, at the far end.
                                        Column(Modifier.weight(1f)) {
                                            Text(
                                                colleague.name,
                                                color = Ink.primary,
                                                style = TypeScale.body.copy(fontWeight = FontWeight.Medium),
                                            )
                                            // The role line is drawn only when role is non-null;
                                            // otherwise the name sits alone in the column.
                                            colleague.role?.let {
                                                Text(it, color = Ink.quiet, style = TypeScale.caption)
                                            }
                                        }
                                        if (colleague.inCharge) {
                                            // The star carries a content description, so screen
                                            // readers announce the in-charge status instead of
                                            // relying on the icon alone.
                                            Icon(
                                                imageVector = NIcons.star,
                                                contentDescription = strings.get(K.shiftInCharge),
                                                modifier = Modifier.size(15.dp),
                                                tint = Ink.warn,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Swap request, or the note on why it is blocked.
                    view.swap?.let { swap ->
                        item {
                            // A null swap adds no item at all. A null blocked means the swap is
                            // allowed and shows the button; any other value is shown as the text
                            // of a note.
                            if (swap.blocked == null) {
                                PrimaryButton(strings.get(K.requestSwap), false, { onRequestSwap(nav, view) })
                            } else {
                                // The note gets a click action only when pendingSwapId is set. In
                                // that case the let turns the id into a lambda that opens that
                                // swap; otherwise it yields null, which is passed as onClick.
                                NoteCard(
                                    text = swap.blocked!!,
                                    onClick = swap.pendingSwapId?.let { id -> { onPendingSwap(nav, id) } },
                                )
                            }
                        }
                    }

                    // Emergency leave, or the note on why it is blocked.
                    view.emergency?.let { emergency ->
                        item {
                            // Same rule as the swap: a null blocked shows the action, and any
                            // other value is shown as the reason text.
                            if (emergency.blocked == null) {
                                // The tonal button is stretched to full width and given the height
                                // T.hPrimary, so it matches the size of the primary action.
                                TonalButton(
                                    onClick = { onEmergencyLeave(nav, view) },
                                    modifier = Modifier.fillMaxWidth().height(T.hPrimary),
                                ) {
                                    Text(
                                        strings.get(K.shiftEmergencyLeave),
                                        style = TypeScale.label,
                                    )
                                }
                            } else {
                                // Unlike the swap note, this note is given no click action, so the
                                // blocked reason is display-only.
                                NoteCard(emergency.blocked!!)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Opens the swap request for the shown shift. */
internal fun onRequestSwap(nav: (String) -> Unit, view: ShiftDetailView) =
    nav("/swap/${view.assignmentId}")

/** Opens the status of the pending swap with the given id. */
internal fun onPendingSwap(nav: (String) -> Unit, swapId: String) =
    nav("/swap/status/$swapId")

/** Opens an emergency leave request for the shown shift. */
internal fun onEmergencyLeave(nav: (String) -> Unit, view: ShiftDetailView) =
    nav("/leave/new?type=EL&date=${view.date}&assignment=${view.assignmentId}")

// endregion

/**
 * Dark rounded card; codeLine is always drawn, while relative, the in-charge star and time each
 * appear only when present.
 */
@Composable
private fun Hero(view: ShiftDetailView, strings: Strings) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.r))
            .background(T.surfaceInk)
            .padding(T.s5),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chip uses inkOnInverse at 16% alpha as its background, so it reads as a tint of
            // the text colour over surfaceInk.
            Text(
                view.codeLine,
                modifier = Modifier
                    .clip(RoundedCornerShape(T.rSm))
                    .background(T.inkOnInverse.copy(alpha = 0.16f))
                    .padding(horizontal = T.s2, vertical = 4.dp),
                color = T.inkOnInverse,
                style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
            )
            // The spacer is added with the text, so a null relative leaves no gap before the star.
            view.relative?.let {
                Spacer(Modifier.width(T.s3))
                Text(it, color = T.inkOnDark2, style = TypeScale.caption)
            }
            // The star carries the shiftInCharge string as its content description, so screen
            // readers announce the flag even though it is only an icon.
            if (view.inCharge) {
                Spacer(Modifier.width(T.s3))
                Icon(
                    NIcons.star,
                    contentDescription = strings.get(K.shiftInCharge),
                    tint = T.warnDark,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // The time row and its top spacing are both skipped when time is null, so the card shrinks
        // to the code row.
        view.time?.let {
            Spacer(Modifier.height(T.s4))
            LtrText(it, TypeScale.figure, T.inkOnInverse)
        }
    }
}

/*
 * The ward roster as a week grid: the period bar steps a week at a time within the roster, a
 * search box narrows the colleagues by name, the signed-in user's row stands first, and each
 * colleague's name opens their remaining days. A tap on a day's head shows who works that day, a
 * tap on a cell shows that duty's card; both come from the loaded matrix, nothing is fetched.
 */
@Composable
internal fun WardRosterView(
    roster: WardRoster,
    strings: Strings,
    data: WardData,
    selectedDate: LocalDate?,
    onDateSelected: (LocalDate) -> Unit,
    onPersonClick: (String, String) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var day by remember { mutableStateOf<String?>(null) }
    var cell by remember { mutableStateOf<Pair<String, String>?>(null) }
    if (!roster.readable(data)) {
        EmptyState(roster.notPublished, icon = NIcons.calendar)
        return
    }
    val anchor = selectedDate ?: roster.firstWeek(data)
    val week = roster.week(data, anchor, query)
    Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
        PeriodBar(
            week.label, strings,
            if (week.canPrev) { { onDateSelected(roster.addWeeks(anchor, -1)) } } else null,
            if (week.canNext) { { onDateSelected(roster.addWeeks(anchor, 1)) } } else null,
        )
        Text(week.caption, style = TypeScale.caption, color = Ink.secondary)
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text(roster.searchHint) }, leadingIcon = { Icon(NIcons.search, null) },
        )
        NCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(WARD_NAME_W))
                week.heads.forEach { h ->
                    Column(
                        Modifier.weight(1f).clickable { day = h.iso }.semantics { contentDescription = h.spoken },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(h.weekday, style = TypeScale.caption, color = if (h.today) Ink.accent else Ink.quiet)
                        Text(h.day, style = TypeScale.label, color = if (h.today) Ink.accent else Ink.primary)
                    }
                }
            }
            (listOfNotNull(week.mine) + week.rows).forEach { row ->
                HairLine()
                Row(Modifier.padding(vertical = T.s1), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        row.name, style = TypeScale.label, color = Ink.primary, maxLines = 2,
                        modifier = Modifier.width(WARD_NAME_W).then(
                            if (row.pinned) Modifier
                            else Modifier.clickable { onPersonClick(row.employeeId, row.fullName) }
                                .semantics { contentDescription = roster.openPersonLabel(row.fullName) },
                        ),
                    )
                    row.cells.forEach { c ->
                        Box(Modifier.weight(1f).clickable { cell = row.employeeId to c.iso }, contentAlignment = Alignment.Center) {
                            c.shown?.let { Text(it, style = TypeScale.code, color = ShiftPalette.of(it, Ink.dark).first) }
                            if (c.lead) Icon(NIcons.star, strings[K.shiftInCharge], Modifier.size(10.dp).align(Alignment.TopEnd), tint = Ink.warn)
                        }
                    }
                }
            }
        }
        week.noMatch?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
        Text(roster.tapHint, style = TypeScale.caption, color = Ink.quiet)
        week.legend.forEach { Text(it, style = TypeScale.caption, color = Ink.secondary) }
    }
    day?.let { iso ->
        val sheet = roster.daySheet(data, iso)
        NSheet(onDismiss = { day = null }) {
            Column(Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8), verticalArrangement = Arrangement.spacedBy(T.s2)) {
                Text(sheet.title, style = TypeScale.heading, color = Ink.primary)
                sheet.empty?.let { Text(it, style = TypeScale.body, color = Ink.secondary) }
                sheet.groups.forEach { g ->
                    Text(Format.dotLine(listOf(g.name, g.time, g.count)), style = TypeScale.label, color = Ink.primary)
                    g.people.forEach { p ->
                        Text(
                            p.name + if (p.lead) " \u2605" else "", style = TypeScale.body, color = Ink.secondary,
                            modifier = p.employeeId?.let { id -> Modifier.clickable { day = null; onPersonClick(id, p.name) } } ?: Modifier,
                        )
                    }
                }
            }
        }
    }
    cell?.let { (id, iso) ->
        roster.codeSheet(data, id, iso)?.let { c ->
            NSheet(onDismiss = { cell = null }) {
                Column(Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8), verticalArrangement = Arrangement.spacedBy(T.s2)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ShiftChip(c.code)
                        Spacer(Modifier.width(T.s3))
                        Text(listOfNotNull(c.label, c.otherLabel).joinToString(" / "), style = TypeScale.heading, color = Ink.primary)
                    }
                    Text(c.who, style = TypeScale.caption, color = Ink.secondary)
                    if (c.timeLabel != null && c.time != null) FactRow(c.timeLabel) { LtrText(c.time, TypeScale.label, Ink.primary) }
                    FactRow(c.reasonLabel) { Text(c.reason, style = TypeScale.label, color = Ink.primary) }
                    c.lead?.let { Text("\u2605 $it", style = TypeScale.label, color = Ink.warn) }
                }
            }
        }
    }
}

private val WARD_NAME_W = 84.dp

/*
 * A colleague's remaining shifts, for /ward/person/{id}?name=: the ward's matrix is read once and
 * the colleague's days from today to the roster's end are listed with their code, time and
 * in-charge mark; an empty list says why (not published, not on this roster, nothing left).
 */
@Composable
fun WardPersonScreen(
    feed: ScheduleFeed,
    ward: WardRoster,
    s: Strings,
    employeeId: String,
    name: String,
    onBack: () -> Unit,
) {
    val dept = feed.ward
    var data by remember { mutableStateOf<Load<WardData>>(Load.Loading) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        data = if (dept == null) Load.Failed(s[K.forbiddenTitle], true) else load(s) { loadWardData(ward, dept) }
    }
    NScreen(title = name, onBack = onBack, backLabel = s[K.back]) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s2),
        ) {
            when (val state = data) {
                Load.Loading -> item { LoadingSkeleton(6, 48) }
                is Load.Failed -> item { Failed(state, s) { attempt++ } }
                is Load.Ready -> {
                    val days = ward.colleague(state.value, employeeId).orEmpty()
                    (ward.colleagueEmpty(state.value, employeeId) ?: ward.nothingLeft.takeIf { days.isEmpty() })?.let {
                        item { EmptyState(it, icon = NIcons.calendar) }
                    }
                    days.forEach { d ->
                        item {
                            NCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(d.date, style = TypeScale.label, color = Ink.primary)
                                        d.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
                                        d.lead?.let { Text("\u2605 $it", style = TypeScale.caption, color = Ink.warn) }
                                    }
                                    if (d.code.isNotEmpty()) ShiftChip(d.code)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
