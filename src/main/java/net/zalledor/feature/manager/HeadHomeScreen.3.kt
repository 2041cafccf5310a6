/*
 * Builds the home screen for a head user. It shows urgent items, a shortcut to pending requests,
 * duty cards for the current, next and previous shift, and a staff-leave shortcut. The data comes
 * from separate loads: the urgent view model, a desk profile from the me endpoint, a shift board,
 * and two count requests. Every reload hangs off one retry counter, so pull-to-refresh and each
 * retry button just increment it and Compose reruns the keyed effects and producers. When the
 * session is skipping, desk and duty come from demo data instead of the network, but the urgent
 * items and the two counts do not.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.SectionError
import net.zalledor.design.ShiftChip
import net.zalledor.design.IconLabel
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDuty
import net.zalledor.shared.manager.HeadDutyCard

/**
 * Lays the screen out in a Scaffold with pull-to-refresh. The desk result is handed to every duty
 * card so each can decide whether it may open the rota.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeadHomeScreen(
    session: NSessionViewModel,
    urgent: UrgentViewModel,
    onRota: () -> Unit,
    onShare: (String) -> Unit,
    onOpenPath: (String) -> Unit,
    onQr: () -> Unit,
    onTeam: () -> Unit,
    onRequests: () -> Unit,
) {
    val strings = LocalStrings.current
    // Bumped by pull-to-refresh and by every retry button; the count effect and both producers are
    // keyed on it, so each bump reruns those network loads.
    var retryCount by remember { mutableIntStateOf(0) }
    // Only onSuccess writes this, so a failed request leaves it at its last value, starting at 0,
    // which keeps the requests shortcut hidden.
    var requestCount by remember { mutableIntStateOf(0) }
    // Stays null until the leave request list arrives; meanwhile the leave shortcut shows 0.
    var leaveDays by remember { mutableStateOf<Int?>(null) }
    // Keyed on the view model instance and the retry counter, so the urgent items load once per
    // instance and again on every retry.
    LaunchedEffect(urgent, retryCount) { urgent.load() }
    LaunchedEffect(Unit) { session.bootstrap() }
    LaunchedEffect(retryCount) {
        // Without a client nothing is fetched and both counts keep their previous values.
        val client = session.client() ?: return@LaunchedEffect
        // Reads requests.pending from the response map. A non-map root or a missing or non-numeric
        // field gives 0, while {"requests":{"pending":3}} gives 3.
        client.get("api/m/manager/desk")
            .mapCatching { raw ->
                val root = raw as? Map<*, *> ?: return@mapCatching 0
                ((root["requests"] as? Map<*, *>)?.get("pending") as? Number)?.toInt() ?: 0
            }
            .onSuccess { requestCount = it }
        // The value shown is the number of entries in the returned list, and a body that is not a
        // list counts as 0.
        client.get("api/m/leave-requests")
            .mapCatching { raw -> (raw as? List<*>)?.size ?: 0 }
            .onSuccess { leaveDays = it }
    }
    // Reloads on retry
    val deskLoad by produceState<Load<HeadDesk>>(Load.Loading, session.skipping, retryCount) {
        // In skipping mode the desk gets demo shifts and no leave department, so the leave
        // shortcut stays hidden.
        if (session.skipping) {
            value = Load.Ready(HeadDesk(DemoData.shifts, null)); return@produceState
        }
        // Without a client the section turns Failed with the login-required message instead of
        // staying in Loading.
        val client = session.client() ?: run { value = Load.Failed(strings.loginRequired); return@produceState }
        value = client.get("api/m/me")
            .mapCatching { raw ->
                val root = raw as? Map<*, *> ?: ManagerDecode.fail("me")
                // A response without a current_mandate map fails decoding, and toLoad turns that
                // into a Failed state.
                val head = root["current_mandate"] as? Map<*, *> ?: ManagerDecode.fail("me")
                // The leave department is kept only when the mandate scope is dept or cell; any
                // other scope yields null and hides the leave shortcut.
                HeadDesk(
                    shifts = ManagerDecode.shifts(root["shifts"]),
                    leaveDept = (head["dept_id"] as? String)
                        ?.takeIf { head["scope"] in setOf("dept", "cell") },
                )
            }.toLoad(strings, client::absolute)
    }
    // While the desk is loading or has failed, the duty cards render against an empty desk with no
    // shifts and no leave department.
    val desk = (deskLoad as? Load.Ready)?.value ?: HeadDesk(emptyList(), null)
    // Also keyed on deskLoad, so the shift board is fetched again each time the desk load changes
    // state, for example from Loading to Ready after a retry.
    val duty by produceState<Load<HeadDuty>>(Load.Loading, session.skipping, retryCount, deskLoad) {
        if (session.skipping) {
            value = Load.Ready(
                HeadDuty(
                    now = DemoData.HEAD_DUTY_NOW,
                    next = DemoData.HEAD_DUTY_NEXT,
                    previous = DemoData.HEAD_SETTLED,
                ),
            )
            return@produceState
        }
        // With no client the value is never set, so the duty section keeps showing its skeleton.
        val client = session.client() ?: return@produceState
        value = client.get("api/m/manager/shift-board").mapCatching(::decodeHeadDuty).toLoad(strings, client::absolute)
    }

    val pullState = rememberPullToRefreshState()
    // The pull spinner follows only the urgent and desk loads, so the duty board and the counts
    // may still be loading after it stops.
    Scaffold(
        containerColor = Paper.screen,
        topBar = {
            CenterAlignedTopAppBar(title = { PageTitle("${strings.get(K.homeHeadEyebrow)} · ${ManagerDecode.today()}") })
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = urgent.state is Load.Loading || deskLoad is Load.Loading,
            onRefresh = { retryCount += 1 },
            state = pullState,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4),
            ) {
                Text(strings.get(K.homeHeadUrgent), style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold), color = Ink.quiet)
                Spacer(Modifier.height(T.s3))
                // A failed load shows an error whose retry button bumps retryCount. A ready but
                // empty list shows a single check line instead of cards.
                when (val state = urgent.state) {
                    Load.Loading -> LoadingSkeleton(2, 64)
                    is Load.Failed -> SectionError(state.text, strings.get(K.retry), { retryCount += 1 }, state.ref)
                    is Load.Ready ->
                        if (state.value.isEmpty()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconLabel(strings.get(K.homeHeadNothingUrgent), NIcons.checkCircle, tint = Ink.good)
                            }
                        } else {
                            state.value.forEach { item ->
                                UrgentCard(
                                    view = item,
                                    strings = strings,
                                    onOpen = { urgent.open(item, onOpenPath) },
                                    onDismiss = { urgent.dismiss(item) },
                                )
                                Spacer(Modifier.height(T.s3))
                            }
                        }
                }
                // The requests shortcut appears only for a positive count.
                if (requestCount > 0) {
                    Spacer(Modifier.height(T.s3))
                    CountDoor(
                        icon = NIcons.mail,
                        title = strings.get(K.homeHeadRequestsWaiting),
                        subtitle = null,
                        count = requestCount,
                        onClick = { onOpenPath("/m/messages?tab=requests") },
                    )
                }
                Spacer(Modifier.height(T.s6))
                // If the shift board fails, one error replaces all the duty cards. A failure
                // inside a single card is handled in DutyCardView through its loadOk flag.
                when (val state = duty) {
                    Load.Loading -> LoadingSkeleton(2, 150)
                    is Load.Failed -> SectionError(state.text, strings.get(K.retry), { retryCount += 1 }, state.ref)
                    is Load.Ready -> {
                        val value = state.value
                        // onShare is passed as the card's click handler, so a tappable card
                        // shares the schedule URL built for it.
                        DutyCardView(desk, strings, value.now, onShare) { retryCount += 1 }
                        Spacer(Modifier.height(T.s4))
                        DutyCardView(desk, strings, value.next, onShare) { retryCount += 1 }
                        // The leave shortcut appears only for heads whose mandate scope gave a
                        // leave department.
                        if (desk.leaveDept != null) {
                            Spacer(Modifier.height(T.s4))
                            CountDoor(
                                icon = NIcons.date,
                                title = strings.get(K.staffLeaveTitle),
                                subtitle = strings.get(K.staffLeaveEntryHint),
                                count = leaveDays ?: 0,
                                onClick = { onOpenPath("/m/staff-leave") },
                            )
                        }
                        // The previous-shift card is optional and is shown only when the board
                        // returns one.
                        value.previous?.let { previous ->
                            Spacer(Modifier.height(T.s4))
                            // Remembered at this position in the composition. The expanded state
                            // survives recomposition, but nothing here sets it back to false.
                            var open by remember { mutableStateOf(false) }
                            val code = previous.code
                            // The collapsed summary needs a shift code for its chip, so a previous
                            // card without a code is shown in full at once.
                            if (code != null && !open) {
                                NCard(onClick = { open = true }) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        ShiftChip(code)
                                        Spacer(Modifier.width(T.s3))
                                        Column(Modifier.weight(1f)) {
                                            Text(previous.heading, style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold), color = Ink.quiet)
                                            Text(previous.folded, style = TypeScale.label.copy(fontWeight = FontWeight.Normal), color = Ink.secondary)
                                        }
                                        Icon(NIcons.chevronDown, null, Modifier.size(18.dp), tint = Ink.secondary)
                                    }
                                }
                            } else {
                                DutyCardView(desk, strings, previous, onShare) { retryCount += 1 }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}

/**
 * Draws one shift's duty card: the weekday and update label on top, then exactly one of a retry
 * row, a subway note, an empty-duty note or the list of shift rows. The whole card is clickable
 * only when the desk allows opening the rota for this card. A tap then passes onShare the schedule
 * URL built from the desk shifts and the card.
 */
@Composable
private fun DutyCardView(
    desk: HeadDesk,
    strings: Strings,
    card: HeadDutyCard,
    onShare: (String) -> Unit,
    onRetry: () -> Unit,
) {
    NCard(
        contentPadding = 0.dp,
        onClick = if (desk.canOpenRota(card)) {
            { onShare(ManagerDecode.scheduleUrl(desk.shifts, card)) }
        } else {
            null
        },
    ) {
        Column(Modifier.padding(T.s4)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    card.weekday,
                    style = TypeScale.body.copy(fontWeight = FontWeight.SemiBold),
                    color = Ink.primary,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    ManagerDecode.managerUpdatedLabel(strings, card.updated),
                    style = TypeScale.caption,
                    color = Ink.quiet,
                )
            }
            Spacer(Modifier.height(T.s2))
            // The branches are checked in order, so a card whose load failed shows the retry row
            // even if it also has items or the subway flag.
            if (!card.loadOk) {
                IconLabel(
                    strings.get(K.staffLoadFailed),
                    NIcons.alert,
                    tint = Ink.attention,
                    trailing = { OutlineButton(strings.get(K.retry), onRetry) },
                )
            } else if (card.subway) {
                Text(strings.get(K.homeDutySubway), style = TypeScale.body, color = Ink.secondary)
            } else if (card.items.isEmpty()) {
                Text(strings.get(K.noDutyRecorded), style = TypeScale.body, color = Ink.quiet)
            } else {
                card.items.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ShiftChip(item.code)
                        Spacer(Modifier.width(T.s3))
                        Text(item.people, style = TypeScale.body, color = Ink.primary, modifier = Modifier.weight(1f, fill = false))
                        // The coverage badge appears only for items that carry a demand.
                        if (item.demand != null) {
                            Spacer(Modifier.width(T.s2))
                            val total = item.charge
                            // A missing need or charge counts as 0. Need 5 with charge 3 gives
                            // short 2. Need 4 with no charge gives short 4, while total stays
                            // null. Charge above need goes negative: need 3 with charge 4 gives
                            // −1.
                            val short = (item.need ?: 0) - (item.charge ?: 0)
                            CoverageBadge(total = total, short = short)
                        }
                    }
                }
            }
        }
    }
}
