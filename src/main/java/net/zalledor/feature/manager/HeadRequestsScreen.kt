/*
 * Shows a department's requests as a pull-to-refresh list with a filter switch; the list item
 * below loads the chosen filter and draws the loading, error and empty states. The chosen filter
 * survives recreation, and a pull loads it again. With no department, only the header and a
 * forbidden notice are shown. Then the pieces of the requests screens: the rows, the review page
 * of one request and its cards (leave, swap, cover, in-roster) with their decisions.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.SectionHeader
import net.zalledor.design.Segmented
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.design.pagePadding
import net.zalledor.design.pageScroll
import net.zalledor.feature.requests.InRosterImpactBlock
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.CoverCase
import net.zalledor.shared.manager.FactsView
import net.zalledor.shared.manager.HeadRequestRow
import net.zalledor.shared.manager.HeadRequestView
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.InRosterCase
import net.zalledor.shared.manager.LeaveCase
import net.zalledor.shared.manager.LeaveImpactView
import net.zalledor.shared.manager.SwapCase
import net.zalledor.shared.manager.SwapSideView
import net.zalledor.shared.requests.InboxFilter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeadRequestsScreen(
    requests: HeadRequests,
    strings: Strings,
    header: @Composable () -> Unit,
    open: (String) -> Unit,
) {
    val dept = requests.dept
    // Saved across configuration changes, and starts at Progress.
    val filter = rememberSaveable { mutableStateOf(InboxFilter.Progress) }
    // Raised by a pull; each raise loads the chosen filter again.
    val retry = remember { mutableIntStateOf(0) }
    // The loaded row count, and whether the older rows of a decided filter are shown.
    val total = remember { mutableStateOf(0) }
    val showAll = remember(filter.value) { mutableStateOf(false) }
    NScreen(title = strings.get(K.inboxTitle)) { padding ->
        PullToRefreshBox(
            // The list's own skeleton shows the reload, so the pull indicator does not stay.
            isRefreshing = false,
            onRefresh = { retry.intValue++ },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(
                contentPadding = pagePadding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.spacedBy(T.s3),
            ) {
                item { header() }
                // A null department skips the filter and the rows.
                if (dept == null) {
                    item { Forbidden(strings) }
                } else {
                    item { Segmented(InboxFilter.entries.map { it to requests.filterLabel(it) }, filter.value, onSelect = { picked ->
                        filter.value = picked
                    }) }
                    headRequestsItem(strings, dept, requests, filter, retry, total, showAll, open)
                }
            }
        }
    }
}

/*
 * Adds a lazy-list item that loads head requests for a key and filter and shows them as cards.
 * Loading shows a skeleton, failure shows a retry, and success shows the list or an empty state.
 * The caller owns the filter, retry counter, total and show-all state, and this code reads and
 * writes them.
 */
// Loads the head requests for the current filter and lists them; outside the Progress
// filter only the first 30 rows are shown until the user asks for the older ones.
private fun LazyListScope.headRequestsItem(
    strings: Strings,
    key: String,
    requests: HeadRequests,
    filter: MutableState<InboxFilter>,
    retry: MutableIntState,
    total: MutableState<Int>,
    showAll: MutableState<Boolean>,
    open: (String) -> Unit,
) = item {
    val f = filter.value
    val r = retry.intValue
    // The retry count and filter are passed as arguments, so bumping the counter or changing the
    // filter can start a new load.
    val load = rememberLoad(strings, r, key, f) {
        headRequestsListLoad(requests, key, filter)
    }
    // Runs again for each new load result and copies the loaded row count into the caller's total.
    LaunchedEffect(load) {
        if (load is Load.Ready) total.value = load.value.size
    }
    when (val l = load) {
        Load.Loading -> LoadingSkeleton(3, 96)
        is Load.Failed -> Failed(l, strings) { retry.intValue = retry.intValue + 1 }
        is Load.Ready -> {
            if (l.value.isEmpty()) {
                EmptyState(title = requests.emptyLine(f), calm = f == InboxFilter.Progress, icon = NIcons.check)
            } else {
                // With 45 rows outside Progress and showAll false, the first 30 show with a button
                // below them. Tapping it sets showAll and all 45 appear.
                val expanded = f == InboxFilter.Progress || showAll.value
                Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
                    val visible = if (expanded) l.value else l.value.take(30)
                    visible.forEach { row -> RequestRow(requests, row, open) }
                    if (!expanded && l.value.size > 30) {
                        TextButton(onClick = { showAll.value = true }) {
                            Text(requests.showOlder, style = TypeScale.label)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any kind other than these three gets the roster icon.
 */
private fun kindIcon(requestsKind: String): ImageVector = when (requestsKind) {
    "join" -> NIcons.add
    "swap" -> NIcons.swap
    "leave" -> NIcons.date
    else -> NIcons.roster
}

@Composable
private fun RequestRow(requests: HeadRequests, row: HeadRequestRow, open: (String) -> Unit) {
    // A row without a route passes a null onClick. Otherwise a tap opens that route.
    NCard(onClick = row.route?.let { route -> { open(route) } }) {
        requestRowContent(row, requests)
    }
}

/*
 * Renders the manager's view of head requests. A private composable lays out one request row
 * inside a card column: first a wrapping line of kind and status chips, then the requester, then a
 * wrapping line of shift, dates and note. HeadRequestScreen builds the screen scaffold and keeps a
 * remembered counter and error flag. It passes them, with the department, kind, id and navigation
 * callbacks, to headRequestScreenBody, which draws the content.
 */
// Card content of one request row: kind and status chips, requester, then shift code, dates and extra note.
@Composable
private fun ColumnScope.requestRowContent(row: HeadRequestRow, requests: HeadRequests) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.S3),
        verticalArrangement = Arrangement.spacedBy(T.S1),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(kindIcon(row.kind), null, modifier = Modifier.size(18.dp), tint = Ink.primary)
            Spacer(Modifier.width(T.S2))
            Text(row.kindLabel, color = Ink.primary, style = TypeScale.label)
        }
        StatusChip(row.status, tint(row.tone))
        // The urgent chip is extra, not a replacement: urgent rows show both the status chip and
        // the urgent label in the bad tint.
        if (row.urgent) StatusChip(requests.urgentLabel, Ink.bad)
    }
    // The spacer sits inside this check, so a row with an empty requester name leaves no gap above
    // the second chip line.
    if (row.who.isNotEmpty()) {
        Spacer(Modifier.height(T.S2))
        Text(row.who, color = Ink.primary, style = TypeScale.heading)
    }
    Spacer(Modifier.height(T.S2))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.S3),
        verticalArrangement = Arrangement.spacedBy(T.S1),
    ) {
        // Each of the three items is optional; a row with no code, empty dates and no extra still
        // gets the spacer above and an empty flow row.
        row.code?.let { ShiftChip(it) }
        if (row.dates.isNotEmpty()) LtrText(row.dates, TypeScale.body, Ink.primary)
        row.extra?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
    }
}

/** Manager's review page for one request. */
@Composable
fun HeadRequestScreen(
    reqs: HeadRequests,
    s: Strings,
    kind: String,
    id: String,
    onBack: () -> Unit,
    open: (String) -> Unit,
) {
    val dept = reqs.dept
    // Both states are created with remember, so they survive recomposition of this screen; they
    // are handed to the body so it can read and change them.
    val busy = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf(false) }
    // The title is chosen by the request kind, and the back label comes from the strings table;
    // the scaffold's body value is passed through unchanged.
    NScreen(reqs.title(kind), onBack, s.get(K.back)) { body ->
        headRequestScreenBody(
            dept,
            s,
            kind,
            id,
            reqs,
            busy,
            error,
            onBack,
            open,
            body,
        )
    }
}

/**
 * The review page's content: the request loaded by [kind] and [id] and shown as its card (the
 * facts of a decided one), loaded again whenever [reload] ticks: after a decision, or a retry.
 */
@Composable
private fun headRequestScreenBody(
    dept: String?,
    s: Strings,
    kind: String,
    id: String,
    reqs: HeadRequests,
    reload: MutableIntState,
    error: MutableState<Boolean>,
    onBack: () -> Unit,
    open: (String) -> Unit,
    padding: PaddingValues,
) {
    Column(Modifier.padding(padding).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
        if (dept == null) {
            Forbidden(s)
            return@Column
        }
        val again = { reload.intValue += 1 }
        val load = rememberLoad(s, reload.intValue, kind, id) { headRequestDetailLoad(reqs, kind, id, dept) }
        error.value = load is Load.Failed
        when (load) {
            Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 132)
            is Load.Failed -> Failed(load, s, again)
            is Load.Ready -> {
                val view = load.value
                when {
                    view.facts != null -> {
                        Facts(s, view.facts!!)
                        view.leaveCover?.let {
                            Spacer(Modifier.height(T.s4))
                            LeaveCoverCard(reqs.cover, s, it)
                        }
                    }
                    view.leave != null -> {
                        val leave = view.leave!!
                        LeaveCard(reqs, s, leave, again, open)
                        if (leave.urgent) {
                            Spacer(Modifier.height(T.s4))
                            LeaveCoverCard(reqs.cover, s, leave.id)
                        }
                    }
                    view.swap != null -> SwapCard(reqs, s, view.swap!!, again, again)
                    view.cover != null -> CoverCard(view.cover!!, reqs, localToast.current, s, again, again)
                    view.coverGone -> EmptyState(title = s.get(K.inboxCoverGone), icon = NIcons.check)
                    view.inRoster != null -> InRosterCard(reqs, s, view.inRoster!!, again, again)
                }
            }
        }
        Spacer(Modifier.height(T.s8))
    }
}

/*
 * Draws a request's details as one card from a FactsView, showing each optional field (status, who
 * line, rows, note, decision reason) only when it is present. Each element adds its spacer above
 * itself, so a field that is absent leaves no gap of its own. A separate helper draws one tinted
 * icon beside body text.
 */
// Card with the request's status, the who line, the listed rows, the note and
// the admin decision reason.
@Composable
internal fun Facts(strings: Strings, view: FactsView) {
    NCard {
        // The chip colour comes from view.tone through tint. A null status draws nothing, but the
        // s3 spacer above the who line still appears.
        view.status?.let { StatusChip(it, tint(view.tone)) }
        // An empty who string is skipped just as a missing one would be.
        if (view.who.isNotEmpty()) {
            Spacer(Modifier.height(T.s3))
            Text(text = view.who, color = Ink.primary, style = TypeScale.heading)
        }
        // Each row gets an s2 gap above it, and an empty list draws no rows.
        view.lines.forEachIndexed { index, line ->
            Spacer(Modifier.height(T.s2))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the first row carries the duty code chip.
                if (index == 0) {
                    // With a null code, the first row shows text only, the same as the rows after
                    // it.
                    view.code?.let {
                        ShiftChip(it)
                        Spacer(Modifier.width(T.s3))
                    }
                }
                LtrText(line, TypeScale.body, Ink.primary)
            }
        }
        // Unlike who and reason, an empty note still draws, together with its spacer.
        view.note?.let {
            Spacer(Modifier.height(T.s3))
            Text(text = it, color = Ink.primary, style = TypeScale.body)
        }
        // A null or empty reason hides both the localized label and the text, so a label never
        // appears without a reason.
        view.reason?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(T.s4))
            Text(text = strings[K.adminDecisionReason], color = Ink.primary, style = TypeScale.label)
            Spacer(Modifier.height(T.s1))
            Text(text = it, color = Ink.primary, style = TypeScale.body)
        }
    }
}

// One icon and text row; a quiet tone mutes only the icon, the text stays in the primary ink.
@Composable
private fun Fact(icon: ImageVector, text: String, color: Color) {
    Row(
        modifier = Modifier.padding(bottom = T.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The null contentDescription leaves the icon out of accessibility. The 2.dp top padding
        // moves the 16.dp icon down within the Top-aligned row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(16.dp),
            tint = color,
        )
        Spacer(Modifier.width(T.s2))
        // For example, Ink.quiet gives a quiet icon with primary text, while any other color tints
        // both the icon and the text.
        Text(text = text, color = if (color == Ink.quiet) Ink.primary else color, style = TypeScale.body)
    }
}

/*
 * Renders a manager's card for one pending leave request and drives its decision dialogs. The
 * request's impact loads per case id, and whether it is ready, failed or still loading sets both
 * the gap flag and the message passed to the card body. Remembered state is shared by the body,
 * the reason dialog and the overdraw confirmation: the busy flag, the pending overdraw gap and
 * which reason dialog is open. Every decision, whether from a dialog or a confirmation, goes
 * through decide with the same scope, state and callbacks.
 */
/**
 * One pending leave request with its impact and its decision actions. An approve
 * that would overdraw asks for confirmation before approving again with overwrite.
 */
@Composable
fun LeaveCard(
    reqs: HeadRequests,
    s: Strings,
    c: LeaveCase,
    decided: () -> Unit,
    open: (String) -> Unit,
    gapRoute: String? = null,
) {
    // Serves as a key of rememberLoad alongside the case id and is handed to the body, so raising
    // it requests a fresh impact load.
    val reloadTick = remember { mutableIntStateOf(0) }
    val imp = rememberLoad(s, reloadTick.intValue, c.id) { reqs.impact(c.id) }
    // in-flight guard; the card dims while it is set.
    val busy = remember { mutableStateOf(false) }
    // Null shows no confirmation, and any number is the gap passed to overdrawBody.
    val overdraw = remember { mutableStateOf<Int?>(null) }
    val reason = remember { mutableStateOf<String?>(null) } // reject/return → ReasonDialog

    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    val ctx = LocalContext.current
    // Null unless the load is Ready, so leavesGap stays false while loading or after a failure.
    val impactView = (imp as? Load.Ready)?.value
    val leavesGap = (impactView?.leavesGap == true)
    // ready → no reason; failed → the needs-impact message; loading → empty reason.
    val needsImpact = when (imp) {
        is Load.Ready -> null
        is Load.Failed -> s.get(K.leaveDecisionNeedsImpact)
        else -> ""
    }

    // Dims to half opacity while busy, and urgent cases pass Ink.bad to NCard instead of null.
    NCard(Modifier.alpha(if (busy.value) 0.5f else 1.0f), if (c.urgent) Ink.bad else null) {
    LeaveCardBody(c, s, reqs, imp, needsImpact, scope, leavesGap, gapRoute, toast, decided, open, reloadTick, busy, overdraw, reason)
    }
    // Only "reject" and "return" open a dialog, and dismissing either one sets reason back to
    // null.
    when (reason.value) {
        "reject" -> ReasonDialog(s, s.get(K.reject), s.get(K.rejectReason), s.get(K.reject), null, true, { reason.value = null }, s.get(K.rejectHint)) { note -> decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "reject", note) }
        "return" -> ReasonDialog(s, s.get(K.returnForInfo), s.get(K.returnReasonLabel), s.get(K.returnForInfo), null, false, { reason.value = null }, s.get(K.rejectHint)) { note -> decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "return", note) }
    }
    // Overdraw confirmation; confirming sends the approve again with overwrite.
    overdraw.value?.let { gap ->
        ConfirmDialog(s.get(K.leaveOverdrawTitle), reqs.overdrawBody(gap), s.get(K.leaveOverdrawConfirm), s.get(K.cancel), false, { decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "approve", overwrite = true) }, { overdraw.value = null })
    }
}

/**
 * The leave card's content: who, the leave, its reason and documents, the impact on the roster,
 * and the decisions (approve, reject, return for information); approving waits for the impact.
 */
@Composable
private fun ColumnScope.LeaveCardBody(
    c: LeaveCase,
    s: Strings,
    reqs: HeadRequests,
    imp: Load<LeaveImpactView>,
    needsImpact: String?,
    scope: CoroutineScope,
    leavesGap: Boolean,
    gapRoute: String?,
    toast: Toaster,
    decided: () -> Unit,
    open: (String) -> Unit,
    reloadTick: MutableIntState,
    busy: MutableState<Boolean>,
    overdraw: MutableState<Int?>,
    reason: MutableState<String?>,
) {
    val uri = LocalUriHandler.current
    if (c.urgent) StatusChip(reqs.urgentLabel, Ink.bad)
    Text(c.name, color = Ink.primary, style = TypeScale.heading)
    c.roleLine?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
    Spacer(Modifier.height(T.s3))
    c.typeName?.let { Text(it, color = Ink.primary, style = TypeScale.label) }
    LtrText(c.range, TypeScale.body, Ink.primary)
    if (c.days.isNotEmpty()) Text(c.days, color = Ink.secondary, style = TypeScale.caption)
    c.reason?.takeIf { it.isNotEmpty() }?.let {
        Spacer(Modifier.height(T.s2))
        Text(it, color = Ink.primary, style = TypeScale.body)
    }
    // A document opens at the address the back end hands out for it.
    c.files.forEach { f ->
        TextButton(onClick = {
            scope.launch {
                val (url, failed) = leaveCardFileUrl(reqs, f.id)
                url?.let(uri::openUri) ?: failed?.let { toast.show(it) }
            }
        }, enabled = f.open) { Text("${f.label(s)}: ${f.name}", style = TypeScale.label) }
    }
    Spacer(Modifier.height(T.s4))
    when (imp) {
        Load.Loading -> LoadingSkeleton(1, 48)
        is Load.Failed -> {
            Text(imp.text, color = Ink.bad, style = TypeScale.body)
            TextButton(onClick = { reloadTick.intValue += 1 }) { Text(s.get(K.retry), style = TypeScale.label) }
        }
        is Load.Ready -> {
            imp.value.facts.forEach { Fact(NIcons.info, it.text, tint(it.tint)) }
            imp.value.gaps.forEach { g -> Fact(NIcons.warn, Format.dotLine(listOf(g.code, g.date, g.time, g.shortBy)), Ink.warn) }
            imp.value.note?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
        }
    }
    Spacer(Modifier.height(T.s4))
    if (c.own) {
        OwnNotice(s)
    } else {
        DecisionRow(
            s,
            busy.value,
            null,
            needsImpact,
            { decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "approve") },
            { reason.value = "reject" },
        )
        TextButton(onClick = { reason.value = "return" }, enabled = !busy.value) {
            Text(s.get(K.returnForInfo), style = TypeScale.label)
        }
    }
}

/*
 * Sends a manager's decision on a leave case from a coroutine and turns the reply into exactly one
 * UI outcome. The caller's busy flag brackets the request, and an overdraw shortfall is handed
 * back through the caller's state instead of a toast.
 */
/** Sends the leave decision, then reports the outcome: an overdraw shortfall goes to [overdraw],
 *  a leave gap opens [gapRoute] when there is one, otherwise the answer's toast is shown. */
@Suppress("LongParameterList")
private fun decide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requests: HeadRequests,
    leave: LeaveCase,
    leavesGap: Boolean,
    gapRoute: String?,
    toaster: Toaster,
    strings: Strings,
    onDecided: () -> Unit,
    onOpen: (String) -> Unit,
    overdraw: MutableState<Int?>,
    action: String,
    reason: String? = null,
    overwrite: Boolean = false,
) {
    // Raised before launching so the UI reflects the pending request at once.
    busy.value = true
    scope.launch {
        val decided = requests.decideLeave(leave.id, action, reason, leavesGap, overwrite)
        busy.value = false
        // Order matters: a shortfall beats a gap, and a gap with a route beats urgency. For
        // example, gap true, route null and urgent true gives the cover-now toast without
        // navigating.
        when {
            decided.overdrawShortfall != null ->
                overdraw.value = decided.overdrawShortfall
            decided.leaveGap && gapRoute != null -> {
                toaster.show(strings.get(K.leaveApprovedCoverNow))
                onDecided()
                onOpen(gapRoute)
            }
            decided.leaveGap && leave.urgent -> {
                toaster.show(strings.get(K.leaveApprovedCoverNow))
                onDecided()
            }
            // Neither a route nor urgency applies, so the answer's toast (empty text if it has
            // none) offers a jump to the overview.
            decided.leaveGap -> {
                // Toast with an action that jumps to the overview
                toaster.show(decided.answer.toast ?: "", strings.get(K.inboxLeaveGapOpen)) { onOpen("/m/overview") }
                onDecided()
            }
            else -> {
                decided.answer.toast?.let { toaster.show(it) }
                // Only a successful answer closes the card; a failed one just shows its toast.
                if (decided.answer.ok) onDecided()
            }
        }
    }
}

/*
 * Renders a manager's card for one shift-swap request and sends the manager's decision through
 * HeadRequests.decideSwap. Two rows show each side's shift chip, name and date, and a notice
 * explains the swap. Approve sends the decision at once, while Reject first opens a reason dialog.
 * While a decision is in flight the card dims and both buttons are disabled. The answer then
 * either reports the case as decided or asks the caller to reread.
 */
@Composable
private fun SideRow(side: SwapSideView) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShiftChip(side.code)
        Spacer(Modifier.width(T.s3))
        Column {
            Text(side.name, style = TypeScale.label, color = Ink.primary)
            LtrText(side.date, style = TypeScale.caption, color = Ink.secondary)
        }
    }
}

/**
 * One swap the head decides: its content, dimmed while a decision is in flight, and the reason
 * dialog a rejection asks for.
 */
@Composable
fun SwapCard(
    reqs: HeadRequests,
    s: Strings,
    c: SwapCase,
    decided: () -> Unit,
    reread: () -> Unit,
) {
    val busy = remember { mutableStateOf(false) }
    val rejecting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    NCard(modifier = Modifier.alpha(if (busy.value) 0.5f else 1f)) {
        SwapCardContent(c, s, scope, reqs, toaster, decided, reread, busy, rejecting)
    }
    if (rejecting.value) {
        ReasonDialog(
            strings = s,
            title = s.get(K.reject),
            label = s.get(K.rejectReason),
            confirm = s.get(K.swapRejectConfirm),
            body = s.get(K.swapRejectConsequence),
            destructive = true,
            onDismiss = { rejecting.value = false },
            hint = s.get(K.rejectHint),
            onConfirm = { reason -> decide(scope, busy, reqs, c, toaster, decided, reread, false, reason) },
        )
    }
}

/** Sends the swap decision; an ok answer closes the case, a refused one asks to read it again. */
private fun decide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    reqs: HeadRequests,
    c: SwapCase,
    toaster: Toaster,
    decided: () -> Unit,
    reread: () -> Unit,
    approve: Boolean,
    reason: String?,
) {
    busy.value = true
    scope.launch {
        val answer = reqs.decideSwap(c.id, approve, reason)
        busy.value = false
        answer.toast?.let(toaster::show)
        when {
            answer.ok -> decided()
            answer.close -> reread()
        }
    }
}

/*
 * Renders the body of a swap card from a SwapCase inside a caller's column, drawing each optional
 * part only when its field is non-null. Check lines get an icon and tint picked by their warning
 * flag. The card ends either in a notice or in a decision row. The row shares localDecision with
 * decide and raises askingNote for the caller to handle.
 */
// Content of the swap card: title, both sides of the swap, system checks and the decision row.
@Composable
private fun ColumnScope.SwapCardContent(
    sc: SwapCase,
    strings: Strings,
    scope: CoroutineScope,
    requests: HeadRequests,
    toaster: Toaster,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    localDecision: MutableState<Boolean>,
    askingNote: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(NIcons.swap, contentDescription = null, tint = Ink.quiet, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(T.s2))
        // weight(1f) gives the title all leftover row width, so the optional chip stays pinned to
        // the right end.
        Text(
            sc.title,
            color = Ink.primary,
            style = TypeScale.heading,
            modifier = Modifier.weight(1f),
        )
        // The chip is drawn only when roster is non-null; otherwise the title spans the whole row.
        sc.roster?.let { StatusChip(it) }
    }
    // Both the spacer and caption are skipped when decideBy is null, so no gap is left.
    sc.decideBy?.let {
        Spacer(Modifier.height(T.s2))
        Text(it, color = Ink.secondary, style = TypeScale.caption)
    }

    Spacer(Modifier.height(T.s5))
    HairLine()
    Spacer(Modifier.height(T.s4))

    sc.first?.let { SideRow(it) }
    sc.goesTo?.let {
        Spacer(Modifier.height(T.s3))
        Text(it, color = Ink.primary, style = TypeScale.body)
    }
    // The label and a hairline that stretches over the remaining width through its weighted Box
    // sit between the two sides, only when a second side exists.
    sc.second?.let { other ->
        Row(Modifier.padding(vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
            Text(strings[K.swapWith], color = Ink.primary, style = TypeScale.label)
            Spacer(Modifier.width(T.s3))
            Box(Modifier.weight(1f)) { HairLine() }
        }
        SideRow(other)
    }

    Spacer(Modifier.height(T.s5))
    Text(strings[K.systemChecks], color = Ink.primary, style = TypeScale.label)
    Spacer(Modifier.height(T.s3))
    // A line with warning true gets the warn icon and warn tint; one with warning false gets the
    // check icon and good tint.
    sc.checks.forEach { line ->
        Fact(
            if (line.warning) NIcons.warn else NIcons.check,
            line.text,
            if (line.warning) Ink.warn else Ink.good,
        )
    }

    Spacer(Modifier.height(T.s6))

    // When own is true, no decision row is drawn, so decide cannot be triggered from this card.
    if (sc.own) {
        OwnNotice(strings)
    } else {
        // The first action calls decide with true; the second only sets askingNote, leaving any
        // follow-up to whoever observes that state.
        DecisionRow(
            strings,
            localDecision.value,
            null,
            null,
            { decide(scope, localDecision, requests, sc, toaster, onChanged, onDismiss, true, null) },
            { askingNote.value = true },
        )
    }
}

/*
 * Renders one cover case as a card with its shift code, name, date and chain, plus approve and
 * reject buttons. Approving launches a coroutine that calls decideCover. On success it shows a
 * success toast with the case name and runs onDecided. onChanged runs after every attempt, whether
 * it succeeded or failed. While a call is pending, the busy flag disables both buttons.
 */
@Composable
fun CoverCard(
    cc: CoverCase,
    requests: HeadRequests,
    toaster: Toaster,
    strings: Strings,
    onDecided: () -> Unit,
    onChanged: () -> Unit,
) {
    // The scope is tied to this composable, so a pending decision is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Set inside the launched coroutine and cleared when decideCover returns or throws; both
    // buttons read it through enabled.
    var busy by remember { mutableStateOf(false) }
    var rejecting by remember { mutableStateOf(false) }

    // Sends the approve or reject decision for this case.
    fun decide(approve: Boolean, reason: String?) {
        scope.launch {
            busy = true
            // A thrown error is caught here. It skips the toast and onDecided, but the lines below
            // still run.
            runCatching { requests.decideCover(cc.offerId, approve, reason) }
                .onSuccess { answer ->
                    answer.toast?.let { toaster.show(it) }
                    if (answer.ok) onDecided()
                }
            // Cleared on both outcomes so the buttons become usable again, then onChanged lets the
            // caller refresh.
            busy = false
            onChanged()
        }
    }

    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShiftChip(cc.code)
            Spacer(Modifier.width(T.s3))
            Column {
                Text(cc.name, color = Ink.primary, style = TypeScale.heading)
                LtrText(cc.date, TypeScale.body, Ink.primary)
            }
        }
        Spacer(Modifier.height(T.s3))
        Text(cc.chain, color = Ink.primary, style = TypeScale.body)
        Spacer(Modifier.height(T.s5))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Main decision (approve)
            Button(
                onClick = { decide(true, null) },
                modifier = Modifier.weight(3f),
                enabled = !busy,
            ) {
                Icon(NIcons.check, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2)); Text(strings[K.coverApprove])
            }
            Spacer(Modifier.width(T.s3))
            // Secondary action (reject) — tonal, a level below the primary
            TonalButton(
                onClick = { rejecting = true },
                modifier = Modifier.weight(2f),
                enabled = !busy,
            ) {
                Icon(NIcons.close, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2)); Text(strings[K.coverReject])
            }
        }
    }
    // Rejecting asks for a reason first.
    if (rejecting) {
        ReasonDialog(
            strings,
            strings.get(K.coverRejectTitle),
            strings.get(K.coverRejectLabel),
            strings.get(K.coverReject),
            null,
            destructive = true,
            onDismiss = { rejecting = false },
            onConfirm = { reason -> decide(false, reason) },
        )
    }
}

/*
 * Shows a card for one in-roster case and sends the head's approve or reject decision through
 * HeadRequests. The composable keeps busy and rejecting flags in remembered state and passes them,
 * with a coroutine scope and the toaster, to the card body and to the decide helper. Rejecting
 * first opens a dialog that asks for a reason. The decision then runs in a coroutine, shows any
 * toast and calls decided or reread.
 */
@Composable
private fun InRosterCard(
    requests: HeadRequests,
    strings: Strings,
    irc: InRosterCase,
    decided: () -> Unit,
    reread: () -> Unit,
) {
    // busy stays true from just before the request is launched until its result comes back.
    val busy = remember { mutableStateOf(false) }
    val rejecting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    NCard(
        content = {
            InRosterCardContent(irc, strings, scope, requests, toaster, decided, reread, busy, rejecting)
        },
    )

    // Reject asks for a reason before the decision is sent
    if (rejecting.value) {
        ReasonDialog(
            strings = strings,
            title = strings.get(K.inRosterRejectTitle),
            label = strings.get(K.inRosterRejectLabel),
            confirm = strings.get(K.inRosterReject),
            null,
            true,
            onDismiss = { rejecting.value = false },
            onConfirm = { reason ->
                decide(scope, busy, requests, irc, toaster, decided, reread, approve = false, reason = reason)
            },
        )
    }
}

private fun decide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requests: HeadRequests,
    irc: InRosterCase,
    toaster: Toaster,
    decided: () -> Unit,
    reread: () -> Unit,
    approve: Boolean,
    reason: String?,
) {
    busy.value = true
    // The remembered scope is tied to this card, so the request is cancelled if the card leaves
    // composition.
    scope.launch {
        val result = requests.decideInRoster(irc.id, approve, reason)
        busy.value = false
        result.toast?.let { toaster.show(it) }
        // Only an ok result calls decided; any other result calls reread instead.
        if (result.ok) decided() else reread()
    }
}

/*
 * Renders the body of a manager's card for one in-roster request from an InRosterCase and wires
 * its two actions. Approve calls decide directly, passing true and null as the last two arguments.
 * Reject only sets rejectConfirm, leaving the actual decision to whatever observes that state.
 * Both buttons read the shared pending state, so neither can be pressed while it is true, while
 * allowed gates Approve alone.
 */
/**
 * Card body for an in-roster request: who/what/when, optional note, roster
 * impact (or its error), and the approve / reject actions.
 */
@Composable
fun ColumnScope.InRosterCardContent(
    irc: InRosterCase,
    strings: Strings,
    scope: CoroutineScope,
    requests: HeadRequests,
    toaster: Toaster,
    onSuccess: () -> Unit,
    onFailure: () -> Unit,
    pending: MutableState<Boolean>,
    rejectConfirm: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.Top) {
        // The chip and its trailing spacer appear only when code is non-null, so without a code
        // the text column starts flush left.
        irc.shift?.let {
            ShiftChip(it)
            Spacer(Modifier.width(T.s3))
        }
        Column {
            Text(irc.who, style = TypeScale.heading, color = Ink.primary)
            Text(irc.kindLabel, style = TypeScale.body, color = Ink.primary)
            LtrText(irc.day, style = TypeScale.body, color = Ink.primary)
            irc.shiftWindow?.let {
                LtrText(it, style = TypeScale.caption, color = Ink.secondary)
            }
        }
    }
    irc.note?.let {
        Spacer(Modifier.height(T.s3))
        Text(it, style = TypeScale.body, color = Ink.primary)
    }
    Spacer(Modifier.height(T.s4))
    val impact = irc.impact
    // Impact takes precedence: the error text shows only when impact is null. If both are null,
    // nothing renders here and only the spacer above remains.
    when {
        impact != null -> InRosterImpactBlock(impact, strings)
        else -> irc.impactError?.let {
            Text(it, style = TypeScale.body, color = Ink.bad)
        }
    }
    if (!irc.allowed) {
        // Not allowed: say why Approve is disabled.
        Spacer(Modifier.height(T.s3))
        Text(
            strings[K.inRosterBlocked],
            style = TypeScale.body,
            color = Ink.bad,
        )
    }
    Spacer(Modifier.height(T.s5))
    Row(verticalAlignment = Alignment.Top) {
        // Enabled needs pending false and allowed true. For example, allowed false keeps Approve
        // disabled even when idle, which the blocked message above explains.
        Button(
            onClick = {
                decide(scope, pending, requests, irc, toaster, onSuccess, onFailure, true, null)
            },
            enabled = !pending.value && irc.allowed,
            modifier = Modifier.weight(3f),
        ) {
            // The description is null because the label text beside the icon already names the
            // action.
            Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings[K.inRosterApprove])
        }
        Spacer(Modifier.width(T.s3))
        // Reject ignores allowed, so a blocked request can still be rejected; it only raises the
        // confirmation flag.
        TonalButton(
            onClick = { rejectConfirm.value = true },
            enabled = !pending.value,
            modifier = Modifier.weight(2f),
        ) {
            Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings[K.inRosterReject])
        }
    }
}

/**
 * Loads the department's request rows for the currently chosen filter.
 */
private suspend fun headRequestsListLoad(
    requests: HeadRequests,
    dept: String,
    filter: MutableState<InboxFilter>,
): List<HeadRequestRow> = requests.list(dept, filter.value)

/**
 * Loads the detail of one request of the given kind and id for the
 * department.
 */
private suspend fun headRequestDetailLoad(
    requests: HeadRequests,
    kind: String,
    id: String,
    dept: String,
): HeadRequestView = requests.detail(kind, id, dept)

/*
 * Clears the refreshing flag based on the state of the reloaded request detail.
 */
/**
 * Ends a manual refresh once the reload is no longer loading.
 */
private suspend fun headRequestRefreshEnd(
    v: Load<HeadRequestView>,
    refreshing: MutableState<Boolean>,
) {
    // Any state other than Loading ends the refresh; while loading, the flag keeps its current
    // value.
    if (v !is Load.Loading) refreshing.value = false
}

/*
 * Clears the refreshing flag based on the state of the reloaded request list.
 */
/**
 * Ends a manual refresh once the reload is no longer loading.
 */
private suspend fun headRequestsRefreshEnd(
    d: Load<List<HeadRequestRow>>,
    refreshing: MutableState<Boolean>,
) {
    // Every non-Loading state ends the refresh, so a failed reload stops it too.
    if (d !is Load.Loading) refreshing.value = false
}

/**
 * Resolves the URL for the card's attached file.
 */
private suspend fun leaveCardFileUrl(requests: HeadRequests, fileKey: String): Pair<String?, String?> = requests.fileUrl(fileKey)

/*
 * The decision row holds approve and reject buttons. Two nullable block reasons decide which
 * buttons are enabled and which caption is shown. The own-request notice is a caption with a
 * leading info icon.
 */
@Composable
private fun OwnNotice(strings: Strings) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description leaves the icon unannounced, so only the caption text is read
        // out.
        Icon(NIcons.info, null, Modifier.size(16.dp), tint = Ink.quiet)
        Spacer(Modifier.width(T.s2))
        Text(strings.get(K.ownRequestPending), style = TypeScale.caption, color = Ink.secondary)
    }
}

/**
 * blockedBy disables both buttons, while approveBlockedBy disables only approve.
 */
@Composable
private fun DecisionRow(
    strings: Strings,
    busy: Boolean,
    blockedBy: String?,
    approveBlockedBy: String?,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        // Example: busy false, blockedBy null, approveBlockedBy "x" leaves approve disabled and
        // reject enabled.
        Button(onClick = onApprove, enabled = !busy && blockedBy == null && approveBlockedBy == null, modifier = Modifier.weight(3f)) {
            Icon(NIcons.check, null, Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings.get(K.approve), style = TypeScale.label)
        }
        Spacer(Modifier.width(T.s3))
        // Weights 3 and 2 give approve three fifths of the row width left after the spacer.
        TonalButton(onReject, Modifier.weight(2f), !busy && blockedBy == null, true) {
            Icon(NIcons.close, null, Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings.get(K.reject), style = TypeScale.label)
        }
    }
    // Explain why the buttons are disabled, if a reason is given.
    (blockedBy ?: approveBlockedBy)?.takeIf { it.isNotEmpty() }?.let { msg ->
        Spacer(Modifier.height(T.s2))
        Text(msg, style = TypeScale.caption, color = Ink.secondary)
    }
}
