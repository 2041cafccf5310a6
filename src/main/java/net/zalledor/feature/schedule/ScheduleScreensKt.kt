/*
 * Shows either the user's own shifts or a ward roster, depending on whether the feed names a ward.
 * One integer generation drives all loading: a fetch effect keyed on it reloads changed days, the
 * own schedule and any ward data, while push arrivals, stamp polling, retry and pull-to-refresh
 * only increment it. Each fetch goes through load, so the bodies see only Loading, Ready or
 * Failed. Share and PDF sheets open from flags that the toolbar buttons set.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.datetime.LocalDate
import net.zalledor.design.NScreen
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.notifications.PushArrivals
import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.Sharing
import net.zalledor.shared.schedule.WardData
import net.zalledor.shared.schedule.WardRoster
import kotlin.time.Duration.Companion.seconds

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
    val isSwap = rememberSaveable { mutableStateOf(dept != null && focus == null && !pickSwap.value) }
    var week by remember { mutableStateOf<LocalDate?>(null) }
    var wardData by remember { mutableStateOf<Load<WardData>>(Load.Loading) }
    val view = rememberSaveable { mutableStateOf(View.Week) }

    val filter = remember { mutableStateOf(focus) }
    // Starts on the first day of today's month, so the 17th becomes the 1st of the same month and
    // year.
    val month = remember {
        val today = feed.today
        mutableStateOf(LocalDate(today.year, today.month, 1))
    }

    // Starting at 0 makes the first composition load once; each increment restarts the fetch
    // effect and cancels a fetch still in flight.
    var generation by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var mine by remember { mutableStateOf<Load<MySchedule>>(Load.Loading) }
    var changed by remember { mutableStateOf(emptySet<String>()) }

    // Every generation bump reloads the changed days, the own schedule and the ward.
    LaunchedEffect(generation) {
        changed = feed.changedDays()
        mine = load(s) { loadMySchedule(feed) }
        if (dept != null) wardData = load(s) { loadWardData(ward, dept) }
        // Cleared only after every load finishes, so the refresh indicator covers the whole
        // reload.
        refreshing = false
    }

    // Push arrivals after the first emission trigger a reload.
    LaunchedEffect(Unit) {
        // Dropping the first emission means only later arrivals bump the generation.
        PushArrivals.tick.drop(1).collect { generation++ }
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
                    if (period != null && period != stamp.key) generation++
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

    val data = (wardData as? Load.Ready)?.value
    val wardTitle = data?.let {
        // Uses the chosen week, or the ward's first week when none is chosen; stays null until
        // ward data is Ready.
        ward.title(week ?: ward.firstWeek(it))
    }

    var showPdf by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    // False while loading or failed, which hides the share button.
    val published = (mine as? Load.Ready)?.value?.published == true

    if (showPdf && dept != null) {
        RosterPdfSheet(pdf, dept) { showPdf = false }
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
            if (published && (dept == null || isSwap.value)) ShareButton(s) { showShare = true }
        },
        bottomBar = {
            if (dept != null) PdfButton(pdf) { showPdf = true }
        },
    ) { innerPadding ->
        // Retry and pull-to-refresh both bump the generation; the fetch effect clears the flag.
        val refresh: () -> Unit = {
            refreshing = true
            generation++
        }
        val wardPlan = (wardData as? Load.Ready)?.value
        val minePlan = (mine as? Load.Ready)?.value
        // With a ward, only a failed ward load counts, so a failed own schedule still shows the
        // ward body.
        val failure = (if (dept != null) wardData else mine) as? Load.Failed

        // Failure is checked first; anything neither failed nor Ready falls through to the loading
        // body.
        when {
            failure != null ->
                RosterError(failure, s, innerPadding, refresh)

            dept != null && wardPlan != null ->
                WardBody(
                    data = wardPlan,
                    ward = ward,
                    dept = dept,
                    s = s,
                    feed = feed,
                    view = view,
                    isSwap = isSwap,
                    pickSwap = pickSwap,
                    week = week,
                    onWeek = { week = it },
                    filter = filter,
                    month = month,
                    changed = changed,
                    refreshing = refreshing,
                    onRefresh = refresh,
                    onOpen = onOpen,
                    padding = innerPadding,
                )

            dept == null && minePlan != null ->
                MyShiftsBody(minePlan, s, view, filter, month, changed, refreshing, refresh, onOpen, innerPadding)

            else -> LoadingBody(innerPadding)
        }
    }
}
