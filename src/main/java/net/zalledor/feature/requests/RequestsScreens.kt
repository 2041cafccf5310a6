/*
 * The screens that show the member's requests once they are sent: the inbox's requests pane and
 * the tabbed "my requests" screen (each with the button that asks for a new one), a leave
 * request's detail, a swap's status, a cover offer and the availability wishes. Each screen reads its view through Requests or Availability into a Load,
 * draws a skeleton while it loads and the failure with a retry, and runs its acts through the
 * helpers beside it (InboxWithdraw, LeaveDetailCancel, LeaveFileOpen, AvailabilitySave), which
 * show the answer and bump a counter that reloads the view.
 */
package net.zalledor.feature.requests

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ChipRow
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.CountChip
import net.zalledor.design.EmptyState
import net.zalledor.design.Eyebrow
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NField
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Availability
import net.zalledor.shared.requests.AvailabilityView
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.requests.LeaveDetailView
import net.zalledor.shared.requests.OfferView
import net.zalledor.shared.requests.RequestCardView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.Requests
import net.zalledor.shared.requests.Status
import net.zalledor.shared.requests.Step
import net.zalledor.shared.requests.SwapSide
import net.zalledor.shared.requests.SwapStatusView
import net.zalledor.shared.requests.Tone

/**
 * The inbox's requests pane: the member's leave, swap and next-roster requests in the bucket that
 * [filter] holds, newest first, under the button that asks for a new one. A card opens its route; a
 * pending next-roster card can be withdrawn.
 */
@Composable
fun RequestsPane(requests: Requests, form: RequestForm, s: Strings, filter: MutableState<InboxFilter>, onOpen: (String) -> Unit) {
    // Bumping generation reloads the cards. Retry and a finished withdrawal both bump it.
    val generation = remember { mutableIntStateOf(0) }
    // The first load shows the skeleton. Later reloads keep the previous cards until load returns
    // its result.
    var cards by remember { mutableStateOf<Load<List<RequestCardView>>>(Load.Loading) }
    // The card awaiting withdrawal confirmation; while it is non-null the dialog below is shown.
    var withdrawing by remember { mutableStateOf<RequestCardView?>(null) }
    val scope = rememberCoroutineScope()
    var asking by remember { mutableStateOf(false) }
    // The effect is keyed on the filter and generation, so picking another bucket or bumping
    // generation cancels the running load and starts a new one. The filter is a hoisted
    // MutableState, so the chosen bucket outlives this pane.
    LaunchedEffect(filter.value, generation.intValue) { cards = load(s) { loadInbox(requests, filter) } }
    LazyColumn(contentPadding = pagePadding(T.gutter, T.s4), verticalArrangement = Arrangement.spacedBy(T.s3)) {
        // The new-request button is the first list item, so it scrolls with the cards.
        item { NewRequestButton(s) { asking = true } }
        item {
            ChipRow {
                // Every InboxFilter entry gets one chip, labelled by Requests. The chip equal to
                // the current filter is marked selected.
                InboxFilter.entries.forEach { f ->
                    CountChip(requests.filterLabel(f), null, false, filter.value == f) { filter.value = f }
                }
            }
        }
        // The pane's empty state has only a title line, hence the null second line. Selecting a
        // card for withdrawal stores it, and retry bumps generation.
        cardItems(cards, s, requests.emptyLine(filter.value) to null, onOpen, { withdrawing = it }) { generation.intValue++ }
    }
    // The dialog's dismiss clears withdrawing. The pane's scope is passed in so the withdrawal
    // coroutine is not tied to the dialog.
    withdrawing?.let { WithdrawDialog(requests, s, it, generation, scope) { withdrawing = null } }
    // Closing the sheet clears asking. onOpen is passed on so the sheet can send the member to a
    // route.
    if (asking) NewRequestSheet(form, { asking = false }, onOpen)
}

/**
 * "My requests": one tab per request kind the member may send (the one in [tab], by name; the
 * first when it names none) and a bucket filter, All at first, under the button that asks for a
 * new one.
 */
@Composable
fun MyRequestsScreen(
    requests: Requests,
    form: RequestForm,
    s: Strings,
    tab: MutableState<String>,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Each tab pairs a request kind with its label; current is matched against the kind's name.
    val tabs = requests.tabs()
    // The tab whose kind's name equals tab.value is shown, and an unknown or stale name falls back
    // to the first tab. first() requires tabs to be non-empty.
    val current = tabs.firstOrNull { it.first.name == tab.value }?.first ?: tabs.first().first
    // A null bucket stands for All, which is where the screen starts.
    var bucket by remember { mutableStateOf<InboxFilter?>(null) }
    // Retry and a finished withdrawal both bump this counter to reload.
    val generation = remember { mutableIntStateOf(0) }
    var cards by remember { mutableStateOf<Load<List<RequestCardView>>>(Load.Loading) }
    var withdrawing by remember { mutableStateOf<RequestCardView?>(null) }
    val scope = rememberCoroutineScope()
    var asking by remember { mutableStateOf(false) }
    // Switching tab, switching bucket or bumping generation cancels any load in flight and loads
    // requests.tab again. The old cards stay until the result replaces them.
    LaunchedEffect(current, bucket, generation.intValue) { cards = load(s) { requests.tab(current, bucket) } }
    NScreen(s[K.myRequestsTitle], onBack, s[K.back]) { padding ->
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            item { NewRequestButton(s) { asking = true } }
            // Picking a segment writes the kind's name back into the hoisted tab. current then
            // recomputes and the effect reloads.
            item { Segmented(tabs, current, { tab.value = it.name }) }
            item {
                ChipRow {
                    // Each bucket is a (value, label) pair, where a null value is All. The chip is
                    // selected when its value equals bucket.
                    requests.buckets().forEach { (b, label) -> CountChip(label, null, false, bucket == b) { bucket = b } }
                }
            }
            // The empty lines depend on both the tab and the bucket, so each combination can say
            // what is missing.
            cardItems(cards, s, requests.tabEmpty(current, bucket), onOpen, { withdrawing = it }) { generation.intValue++ }
        }
    }
    withdrawing?.let { WithdrawDialog(requests, s, it, generation, scope) { withdrawing = null } }
    if (asking) NewRequestSheet(form, { asking = false }, onOpen)
}

/** The button that opens the new-request sheet. */
@Composable
private fun NewRequestButton(s: Strings, onClick: () -> Unit) {
    // The button fills the width. The icon has no description because the text beside it already
    // says what it does.
    TonalButton(onClick, Modifier.fillMaxWidth()) {
        Icon(NIcons.add, null, Modifier.size(18.dp))
        Spacer(Modifier.width(T.s2))
        Text(s[K.newRequest])
    }
}

/** The list of cards under a load: a skeleton, the failure, the empty lines, or one card each. */
private fun LazyListScope.cardItems(
    cards: Load<List<RequestCardView>>,
    s: Strings,
    empty: Pair<String, String?>,
    onOpen: (String) -> Unit,
    onWithdraw: (RequestCardView) -> Unit,
    retry: () -> Unit,
) {
    // The load is turned into LazyColumn items. A skeleton, a failure or an empty state each take
    // one item, and only a ready non-empty list yields one item per card.
    when (cards) {
        Load.Loading -> item { LoadingSkeleton(3, 96) }
        is Load.Failed -> item { Failed(cards, s, retry) }
        is Load.Ready -> if (cards.value.isEmpty()) {
            item { EmptyState(empty.first, empty.second, compact = true) }
        } else {
            // Keys join kind and id, because requests of different kinds can share an id and
            // LazyColumn keys must be unique. For example, kind "swap" and id "7" give "swap7".
            items(cards.value, key = { it.kind + it.id }) { RequestCard(it, s, onOpen, onWithdraw) }
        }
    }
}

/** One request: title and status, its dates or shift, its lines, and a withdraw action. */
@Composable
private fun RequestCard(c: RequestCardView, s: Strings, onOpen: (String) -> Unit, onWithdraw: (RequestCardView) -> Unit) {
    // The card is clickable only when it has a route; otherwise onClick is null.
    NCard(onClick = c.route?.let { { onOpen(it) } }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.title, style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
            StatusChip(c.status.label, tone(c.status.tone))
        }
        // The row is drawn only when there is a date or a shift code. The chip comes first and is
        // spaced from the dates only when it exists.
        if (c.dates != null || c.code != null) {
            Spacer(Modifier.size(T.s2))
            Row(verticalAlignment = Alignment.CenterVertically) {
                c.code?.let { ShiftChip(it); Spacer(Modifier.width(T.s2)) }
                c.dates?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
            }
        }
        c.lines.forEach { Text(it, style = TypeScale.caption, color = Ink.secondary) }
        // A rejection reason is drawn in the bad colour under the card's other lines.
        c.rejection?.let { Text(it, style = TypeScale.caption, color = Ink.bad) }
        if (c.returned) Text(s[K.leaveReturnedHint], style = TypeScale.caption, color = Ink.warn)
        // The destructive withdraw button appears only when the card allows it. A tap hands the
        // card up, which opens WithdrawDialog.
        if (c.canWithdraw) {
            Spacer(Modifier.size(T.s2))
            TonalButton({ onWithdraw(c) }, destructive = true) { Text(s[K.requestWithdrawGo]) }
        }
    }
}

/** Asks before a next-roster request is withdrawn, on the pane's [scope] (it outlives the dialog); the pane reloads after the answer. */
@Composable
private fun WithdrawDialog(
    requests: Requests,
    s: Strings,
    c: RequestCardView,
    generation: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // The toaster is read here, in composition, so the coroutine can show the answer even after
    // the dialog is gone.
    val toaster = LocalToast.current
    ConfirmDialog(
        s[K.requestWithdrawTitle], s[K.requestWithdrawBody], s[K.requestWithdrawGo], s[K.cancel], true,
        onConfirm = { scope.launch { withdrawInboxRoster(requests, c, toaster, generation) } },
        onDismiss = onDismiss,
    )
}

/** A leave request: its dates, status and timeline, the reason it was decided, its files, and cancel. */
@Composable
fun LeaveDetailScreen(requests: Requests, s: Strings, id: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    // Bumped by the failure's retry; it is the only key of the load below.
    val retry = remember { mutableIntStateOf(0) }
    // While true, the cancel button is disabled. It is set just before cancelLeaveDetail is
    // launched.
    val busy = remember { mutableStateOf(false) }
    // The id of the file whose link is being fetched; the others wait until it is back.
    val opening = remember { mutableStateOf<String?>(null) }
    // While true, the cancel confirmation below is shown.
    var asking by remember { mutableStateOf(false) }
    var view by remember { mutableStateOf<Load<LeaveDetailView?>>(Load.Loading) }
    // The load is keyed only on retry, so a new id passed to this same composition does not reload
    // by itself.
    LaunchedEffect(retry.intValue) { view = load(s) { loadLeaveDetail(requests, id) } }
    NScreen(s[K.leaveDetailTitle], onBack, s[K.back]) { padding ->
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            when (val v = view) {
                Load.Loading -> item { LoadingSkeleton(3, 132) }
                is Load.Failed -> item { Failed(v, s) { retry.intValue++ } }
                is Load.Ready -> v.value?.let { d ->
                    item {
                        NCard {
                            Heading(d.title, d.status)
                            LtrText(d.dates, TypeScale.body, Ink.primary)
                            Text(d.days, style = TypeScale.caption, color = Ink.secondary)
                            d.note?.let { Text(it, style = TypeScale.body, color = Ink.secondary) }
                        }
                    }
                    d.returnedHint?.let { hint ->
                        item { NoteCard(hint, NIcons.edit, d.editRoute?.let { { onOpen(it) } }) }
                    }
                    d.reasonLabel?.let { label ->
                        item {
                            NCard {
                                Eyebrow(label)
                                // A missing reason is drawn as empty text under its label. A
                                // rejected request's reason is drawn in the bad colour.
                                Text(d.reason.orEmpty(), style = TypeScale.body, color = if (d.rejected) Ink.bad else Ink.primary)
                            }
                        }
                    }
                    item { Steps(d.steps) }
                    // The impact card is drawn when either the count or the summary exists, and
                    // each line only when present.
                    if (d.impactCount != null || d.impactSummary != null) {
                        item {
                            NCard {
                                Eyebrow(s[K.leaveImpact])
                                d.impactCount?.let { Text(it, style = TypeScale.label, color = Ink.primary) }
                                d.impactSummary?.let { Text(it, style = TypeScale.body, color = Ink.secondary) }
                            }
                        }
                    }
                    if (d.files.isNotEmpty()) {
                        item { Eyebrow(s[K.leaveAttachmentsTitle]) }
                        // Files are keyed by their id. A card is tappable only when the file is
                        // open to the viewer and no other link is being fetched, so at most one
                        // fetch runs at a time. The fetch goes through requests::fileUrl.
                        items(d.files, key = { it.id }) { f ->
                            NCard(onClick = if (f.open && opening.value == null) {
                                {
                                    opening.value = f.id
                                    scope.launch { openLeaveFile(requests::fileUrl, f, toaster, opening, context, s) }
                                }
                            } else null) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(if (f.image) NIcons.image else NIcons.document, null, tint = Ink.accent)
                                    Spacer(Modifier.width(T.s3))
                                    Column(Modifier.weight(1f)) {
                                        Text(f.name, style = TypeScale.label, color = Ink.primary)
                                        Text(f.label(s), style = TypeScale.caption, color = Ink.secondary)
                                    }
                                    if (!f.open) Icon(NIcons.lock, s[K.leaveAttachmentRestricted], tint = Ink.quiet)
                                }
                            }
                        }
                    }
                    if (d.canCancel) {
                        item {
                            // The cancel button only raises the confirmation. It stays disabled
                            // while a cancel is being sent.
                            TonalButton({ asking = true }, Modifier.fillMaxWidth(), enabled = !busy.value, destructive = true) {
                                Text(s[K.leaveCancel])
                            }
                        }
                    }
                }
            }
        }
    }
    if (asking) {
        // Confirming sets busy before launching, so the button is disabled at once.
        // cancelLeaveDetail is given onBack along with busy.
        ConfirmDialog(
            s[K.leaveCancelQ], s[K.leaveCancelBody], s[K.leaveCancel], s[K.leaveKeepRequest], true,
            onConfirm = {
                busy.value = true
                scope.launch { cancelLeaveDetail(requests, id, toaster, onBack, busy) }
            },
            onDismiss = { asking = false },
        )
    }
}

/**
 * A swap request as either side sees it: both shifts, the timeline, and the acts the viewer has,
 * an answer for the colleague and a cancel for the requester.
 */
@Composable
fun SwapStatusScreen(requests: Requests, s: Strings, id: String, onBack: () -> Unit) {
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    val retry = remember { mutableIntStateOf(0) }
    // While true, the accept, decline and cancel buttons are disabled.
    var busy by remember { mutableStateOf(false) }
    var declining by remember { mutableStateOf(false) }
    var cancelling by remember { mutableStateOf(false) }
    var view by remember { mutableStateOf<Load<SwapStatusView>>(Load.Loading) }
    // The load is keyed only on retry, which act bumps after every answer that does not close the
    // screen.
    LaunchedEffect(retry.intValue) { view = load(s) { requests.swap(id) } }
    // Every act shows its answer and reloads the status; a closing answer leaves the screen.
    fun act(call: suspend () -> net.zalledor.shared.requests.Answer) {
        busy = true
        scope.launch {
            // The call's own answer decides what follows. An answer with close set returns via
            // onBack, and any other answer, failed or not, reloads the status.
            val answer = call()
            busy = false
            answer.toast?.let(toaster::show)
            if (answer.close) onBack() else retry.intValue++
        }
    }
    NScreen(s[K.swapStatusTitle], onBack, s[K.back]) { padding ->
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            when (val v = view) {
                Load.Loading -> item { LoadingSkeleton(2, 150) }
                is Load.Failed -> item { Failed(v, s) { retry.intValue++ } }
                is Load.Ready -> {
                    val w = v.value
                    item {
                        NCard {
                            Heading(w.title, w.status)
                            w.decideBy?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
                        }
                    }
                    item {
                        NCard {
                            // The two sides are drawn in the view's left and right order, split by
                            // a hairline.
                            Side(w.left)
                            HairLine()
                            Side(w.right)
                        }
                    }
                    item { Steps(w.steps) }
                    // Accept and decline are shown only when the viewer may respond. Accept sends
                    // no note.
                    if (w.canRespond) {
                        item { PrimaryButton(s[K.swapAccept], busy, { act { requests.respond(id, true, null) } }) }
                        item {
                            TonalButton({ declining = true }, Modifier.fillMaxWidth(), enabled = !busy, destructive = true) {
                                Text(s[K.swapDecline])
                            }
                        }
                    }
                    // The cancel button is shown only when the view allows it, and it only raises
                    // the confirmation.
                    if (w.canCancel) {
                        item {
                            TonalButton({ cancelling = true }, Modifier.fillMaxWidth(), enabled = !busy, destructive = true) {
                                Text(s[K.swapCancel])
                            }
                        }
                    }
                }
            }
        }
    }
    if (declining) {
        // The note is remembered inside the dialog's branch. It is dropped when the dialog closes,
        // so each opening starts empty.
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { declining = false },
            title = { Text(s[K.swapDeclineTitle], style = TypeScale.heading) },
            text = { NField(s[K.swapDeclineReasonHint], note, { note = it }, minLines = 2) },
            confirmButton = {
                TextButton({ declining = false; act { requests.respond(id, false, note) } }) { Text(s[K.swapDeclineSend]) }
            },
            dismissButton = { TextButton({ declining = false }) { Text(s[K.cancel]) } },
        )
    }
    // Confirming runs cancelSwap through act, so the answer's toast and the close-or-reload rule
    // apply to it too.
    if (cancelling) {
        ConfirmDialog(
            s[K.swapCancelTitle], s[K.swapCancelBody], s[K.swapCancelConfirm], s[K.swapCancelKeep], true,
            onConfirm = { act { requests.cancelSwap(id) } },
            onDismiss = { cancelling = false },
        )
    }
}

/** One side of a swap: whose shift, its code and date, its name and the note on who takes it. */
@Composable
private fun Side(side: SwapSide) {
    // Code and date are optional. The chip's spacer is added only with the chip, so a side with no
    // code starts at the date.
    Column(Modifier.padding(vertical = T.s2)) {
        Text(side.caption, style = TypeScale.eyebrow, color = Ink.quiet)
        Row(verticalAlignment = Alignment.CenterVertically) {
            side.code?.let { ShiftChip(it); Spacer(Modifier.width(T.s2)) }
            side.date?.let { LtrText(it, TypeScale.label, Ink.primary) }
        }
        side.shiftName?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
        side.fallback?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
    }
}

/**
 * A cover offer: the shift, why the member was offered it, what follows an accept, and accept or
 * decline while it is open. An offer that no longer exists says so.
 */
@Composable
fun OfferScreen(requests: Requests, s: Strings, id: String, onBack: () -> Unit) {
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    val retry = remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var declining by remember { mutableStateOf(false) }
    // A refused accept's reason, shown on the screen until the next answer.
    var refusal by remember { mutableStateOf<String?>(null) }
    var view by remember { mutableStateOf<Load<OfferView>>(Load.Loading) }
    // The load is keyed only on retry, which answer bumps only after an answer that is not ok.
    LaunchedEffect(retry.intValue) { view = load(s) { requests.offer(id) } }
    fun answer(accept: Boolean) {
        busy = true
        scope.launch {
            // The answer may carry a toast, a forbidden flag that adds the forbidden text as a
            // second toast, and a refusal.
            val a = requests.answerOffer(id, accept)
            busy = false
            a.toast?.let(toaster::show)
            if (a.forbidden) toaster.show(s[K.forbiddenBody])
            refusal = a.refusal
            // A closing answer leaves the screen. An answer that is not ok reloads the offer, and
            // an ok answer that does not close leaves the view as it is.
            if (a.close) onBack() else if (!a.ok) retry.intValue++
        }
    }
    NScreen(s[K.offerTitle], onBack, s[K.back]) { padding ->
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            when (val v = view) {
                Load.Loading -> item { LoadingSkeleton(2, 140) }
                is Load.Failed -> item {
                    // A failed load flagged gone means the offer no longer exists. It shows a
                    // plain notice with no retry; any other failure offers one.
                    if (v.gone) EmptyState(s[K.offerGone], icon = NIcons.info) else Failed(v, s) { retry.intValue++ }
                }
                is Load.Ready -> {
                    val o = v.value
                    item {
                        NCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                ShiftChip(o.code)
                                Spacer(Modifier.width(T.s3))
                                Column(Modifier.weight(1f)) {
                                    Text(o.day, style = TypeScale.label, color = Ink.primary)
                                    o.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
                                }
                            }
                            Spacer(Modifier.size(T.s2))
                            Text(o.place, style = TypeScale.body, color = Ink.primary)
                            Text(o.hours, style = TypeScale.caption, color = Ink.secondary)
                            o.nightOff?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
                        }
                    }
                    // The reasons card appears only when there are reasons. Each reason gets a
                    // warning or a check, in the matching colour.
                    if (o.reasons.isNotEmpty()) {
                        item { Eyebrow(s[K.offerWhy]) }
                        item {
                            NCard {
                                o.reasons.forEach { r ->
                                    Row(Modifier.padding(vertical = T.s1), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            if (r.warning) NIcons.warn else NIcons.check, null, Modifier.size(18.dp),
                                            tint = if (r.warning) Ink.warn else Ink.good,
                                        )
                                        Spacer(Modifier.width(T.s2))
                                        Text(r.text, style = TypeScale.body, color = Ink.primary)
                                    }
                                }
                            }
                        }
                    }
                    item {
                        Column {
                            Text(o.disclosure, style = TypeScale.caption, color = Ink.secondary)
                            o.then?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
                            o.expires?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
                        }
                    }
                    // A closed offer shows its closing note, with a check when the outcome was
                    // good and an info mark otherwise.
                    o.closed?.let { item { NoteCard(it, if (o.closedGood) NIcons.checkCircle else NIcons.info) } }
                    refusal?.let { item { NoteCard(it, NIcons.warn) } }
                    // Accept and decline are offered only while closed is null, so a closed offer
                    // keeps its note and loses its buttons.
                    if (o.closed == null) {
                        item { PrimaryButton(s[K.offerAccept], busy, { answer(true) }) }
                        item {
                            TonalButton({ declining = true }, Modifier.fillMaxWidth(), enabled = !busy, destructive = true) {
                                Text(s[K.offerDecline])
                            }
                        }
                    }
                }
            }
        }
    }
    if (declining) {
        // Confirming sends a decline through answer(false), with the same toast, refusal and
        // reload rules as an accept.
        ConfirmDialog(
            s[K.offerDeclineConfirmTitle], s[K.offerDeclineConfirmBody], s[K.offerDecline], s[K.cancel], true,
            onConfirm = { answer(false) },
            onDismiss = { declining = false },
        )
    }
}

/**
 * The member's availability wishes, one row a day: a tap steps an open day to its next wish, a
 * locked day says why. Save sends the changed days; leaving with changes asks first.
 */
@Composable
fun AvailabilityScreen(availability: Availability, s: Strings, onBack: () -> Unit) {
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    val generation = remember { mutableIntStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    // The wishes changed since the last load, by ISO day.
    val picked = remember { mutableStateMapOf<String, Int>() }
    var asking by remember { mutableStateOf(false) }
    var view by remember { mutableStateOf<Load<AvailabilityView>>(Load.Loading) }
    // Bumping generation, by retry or after a save, reloads the view. picked is not cleared here.
    LaunchedEffect(generation.intValue) { view = load(s) { loadAvailability(availability) } }
    // Leaving asks first only when there are unsaved picks; otherwise it goes straight back.
    fun leave() { if (picked.isNotEmpty()) asking = true else onBack() }
    // The system back is intercepted only while there are picks, so with none it behaves as usual.
    BackHandler(picked.isNotEmpty()) { leave() }
    NScreen(
        s[K.availabilityTitle], ::leave, s[K.back],
        bottomBar = {
            if (view is Load.Ready) {
                Column(Modifier.padding(horizontal = T.gutter, vertical = T.s3)) {
                    // The label changes while there is nothing to save, and the button stays
                    // disabled until a pick exists. Tapping sets saving before launching
                    // saveAvailability, which gets the picks and generation.
                    PrimaryButton(
                        s[if (picked.isEmpty()) K.availSaveNothingChanged else K.availSave], saving.value,
                        onClick = {
                            saving.value = true
                            scope.launch { saveAvailability(availability, picked, toaster, saving, generation) }
                        },
                        enabled = picked.isNotEmpty(),
                    )
                }
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding),
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            when (val v = view) {
                Load.Loading -> item { LoadingSkeleton(7, 64) }
                is Load.Failed -> item { Failed(v, s) { generation.intValue++ } }
                is Load.Ready -> {
                    val a = v.value
                    item { Text(s[K.availHint], style = TypeScale.body, color = Ink.primary) }
                    item { NoteCard(a.note) }
                    item { NoteCard(a.wishes, NIcons.warnOutline) }
                    item { LtrText(a.range, TypeScale.caption, Ink.secondary) }
                    item {
                        NCard {
                            a.days.forEachIndexed { i, day ->
                                if (i > 0) HairLine()
                                // A pick overrides the loaded state. The label, the colour and the
                                // next step all start from the state shown.
                                val state = picked[day.iso] ?: day.state
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = T.tapMin)
                                        .clickable(enabled = day.locked == null) { picked[day.iso] = availability.next(state) },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        LtrText(day.label, TypeScale.label, Ink.primary)
                                        // A locked day with an empty reason shows the lock icon
                                        // but no reason line.
                                        day.locked?.takeIf { it.isNotEmpty() }?.let {
                                            Text(it, style = TypeScale.caption, color = Ink.quiet)
                                        }
                                    }
                                    // The lock icon appears for any non-null lock, whether or not
                                    // it has a reason line.
                                    if (day.locked != null) Icon(NIcons.lock, null, Modifier.size(16.dp), tint = Ink.quiet)
                                    Spacer(Modifier.width(T.s2))
                                    StatusChip(availability.stateLabel(state), wishTone(state))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    if (asking) {
        // Discarding goes straight back without saving, and the picks leave with the screen.
        ConfirmDialog(
            s[K.leaveDiscardTitle], s[K.availDiscardBody], s[K.leaveDiscardGo], s[K.leaveKeepEditing], true,
            onConfirm = onBack,
            onDismiss = { asking = false },
        )
    }
}

/** A wish's tone: preferred good, avoid a warning, unavailable bad, available plain. */
@Composable
private fun wishTone(state: Int): Color = when (state) {
    // Any state outside 1 to 3 falls to the plain colour.
    1 -> Ink.good
    2 -> Ink.warn
    3 -> Ink.bad
    else -> Ink.secondary
}

/** A title with its status chip at the far end. */
@Composable
private fun Heading(title: String, status: Status) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title takes the remaining width, which pushes the chip to the far end.
        Text(title, style = TypeScale.heading, color = Ink.primary, modifier = Modifier.weight(1f))
        StatusChip(status.label, tone(status.tone))
    }
}

/** A timeline: each step with a done, current, stopped or waiting mark, and its note. */
@Composable
private fun Steps(steps: List<Step>) {
    NCard {
        steps.forEach { step ->
            Row(Modifier.padding(vertical = T.s2), verticalAlignment = Alignment.Top) {
                // The icon is chosen with stopped ahead of done, and the tint with current ahead
                // of done. A step that is both done and current shows the check in the accent
                // colour, and a current step that is not done shows the pending mark in the accent
                // colour.
                Icon(
                    when {
                        step.stopped -> NIcons.close
                        step.done -> NIcons.checkCircle
                        else -> NIcons.pending
                    },
                    step.spoken, Modifier.size(18.dp),
                    tint = when {
                        step.stopped -> Ink.bad
                        step.current -> Ink.accent
                        step.done -> Ink.good
                        else -> Ink.quiet
                    },
                )
                Spacer(Modifier.width(T.s3))
                Column {
                    // The title is dimmed until the step is done.
                    Text(step.title, style = TypeScale.label, color = if (step.done) Ink.primary else Ink.secondary)
                    step.sub?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
                }
            }
        }
    }
}

/** A failed load: a refused read says so, any other failure offers a retry. */
@Composable
private fun Failed(f: Load.Failed, s: Strings, retry: () -> Unit) {
    // A forbidden load shows the forbidden text with no retry, because trying again would be
    // refused too. Both branches pass the failure's ref as the reference.
    if (f.forbidden) {
        EmptyState(s[K.forbiddenTitle], s[K.forbiddenBody], icon = NIcons.lock, reference = f.ref)
    } else {
        EmptyState(f.text, icon = NIcons.warnOutline, reference = f.ref) {
            TonalButton(retry) { Text(s[K.retry]) }
        }
    }
}

/** A status tone's colour. */
@Composable
private fun tone(t: Tone): Color = when (t) {
    // The when has no else, so a new Tone entry must be given a colour here before the code
    // compiles.
    Tone.Good -> Ink.good
    Tone.Bad -> Ink.bad
    Tone.Warn -> Ink.warn
    Tone.Info -> Ink.accent
    Tone.Neutral -> Ink.secondary
}
