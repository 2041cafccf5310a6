/*
 * Renders the head's home screen: an NScreen titled with the localized home label, with the
 * caller's bell in its action slot and a full-size, vertically scrolling column inside the padding
 * NScreen supplies. State is kept with remember, so it lasts across recompositions but starts over
 * when the screen leaves composition. The column holds the desk: what needs the head now (urgent
 * cards, opening a route, the short-shift sheet or the substitute sheet), the waiting requests, the
 * duty cards with their make-lead dialog, and the door to the staff-leave board. The pieces the
 * desk is built from follow, each under its own note: the routing helpers and doors, the urgent
 * card, the duty card, its photo and handover history, the sheets, and StaffLeaveScreen.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.PrimaryButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.design.pageScroll
import net.zalledor.feature.messaging.rememberBitmap
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Candidate
import net.zalledor.shared.manager.DutyMember
import net.zalledor.shared.manager.HandoverVersion
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDutyCard
import net.zalledor.shared.manager.ShortView
import net.zalledor.shared.manager.StaffLeaveBoard
import net.zalledor.shared.manager.StaffLeaveView
import net.zalledor.shared.manager.Tint
import net.zalledor.shared.manager.UrgentView

/**
 * 头部主页:[bell] 放在标题栏操作区,内容区按 [desk] 的部门展示。
 */
@Composable
fun HeadHomeScreen(
    desk: HeadDesk,
    s: Strings,
    bell: @Composable () -> Unit,
    open: (String) -> Unit,
) {
    // Not remembered, so it is read again from desk on every recomposition.
    val dept = desk.dept
    // 每次 ON_RESUME 加一。
    var count by remember { mutableIntStateOf(0) }
    var agreeDismissed by remember { mutableStateOf(false) }
    // Also fires when the observer is added to an already resumed lifecycle, so count reaches 1
    // once the screen is first shown.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        count += 1
    }
    // The short-shift sheet and the substitute sheet each show while their item is set.
    val shortPreview = remember { mutableStateOf<ShortView?>(null) }
    val selected = remember { mutableStateOf<UrgentView?>(null) }

    // The padding is applied before verticalScroll, so the insets stay outside the scrolling area
    // instead of scrolling with the content.
    NScreen(
        title = s.get(K.navHome),
        actions = { bell() },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.gutter, vertical = T.s4),
        ) {
            // Without a ward to head there is nothing to show.
            if (dept == null) Forbidden(s) else HeadDeskContent(desk, s, dept, count, open, shortPreview, selected) { count += 1 }
        }
    }
    if (dept != null) {
        shortPreview.value?.let { ShortSheet(it, s, { selectShort(shortPreview, null) }, { onShortWardClick(open, shortPreview) }) }
        selected.value?.let {
            SubstituteSheet(desk, s, dept, it, { selectUrgent(selected, null) }, { onUrgentWardClick(open, selected) }) { count += 1 }
        }
    }
}

/**
 * The desk itself: what needs the head now, the waiting requests, the duty cards and who is on
 * leave. Every load is keyed on [count], so a resume or a [reload] fetches all of it again.
 */
@Composable
private fun HeadDeskContent(
    desk: HeadDesk,
    s: Strings,
    dept: String,
    count: Int,
    open: (String) -> Unit,
    shortPreview: MutableState<ShortView?>,
    selected: MutableState<UrgentView?>,
    reload: () -> Unit,
) {
    val urgent = rememberLoad(s, count, dept) { loadUrgent(desk, dept) }
    val duty = rememberLoad(s, count, dept) { loadDuty(desk, dept) }
    val waiting = remember { mutableIntStateOf(0) }
    val leave = remember { mutableStateOf<Int?>(null) }
    val refreshing = remember { mutableStateOf(true) }
    LaunchedEffect(count, dept) { refreshHeadHome(desk, dept, waiting, leave, refreshing) }

    Text(s.get(K.homeHeadUrgent), style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold), color = Ink.quiet)
    Spacer(Modifier.height(T.s3))
    when (urgent) {
        Load.Loading -> LoadingSkeleton(2, 64)
        is Load.Failed -> Failed(urgent, s, reload)
        is Load.Ready -> {
            if (urgent.value.isEmpty()) Text(s.get(K.homeHeadNothingUrgent), style = TypeScale.body, color = Ink.secondary)
            urgent.value.forEach { view ->
                UrgentCard(view, s, { onUrgentTapped(view, open, shortPreview) }, { onUrgentSelected(view, selected) })
                Spacer(Modifier.height(T.s3))
            }
        }
    }
    // The door to the requests queue shows only while something waits.
    if (waiting.intValue > 0) {
        Spacer(Modifier.height(T.s3))
        CountDoor(NIcons.mail, s.get(K.homeHeadRequestsWaiting), null, waiting.intValue) { open("/m/messages?tab=requests") }
    }
    Spacer(Modifier.height(T.s6))
    when (duty) {
        Load.Loading -> LoadingSkeleton(2, 150)
        is Load.Failed -> Failed(duty, s, reload)
        is Load.Ready -> listOfNotNull(duty.value.now, duty.value.next, duty.value.previous).forEach { card ->
            DutyCardView(card, duty.value.now, duty.value.next, {}, desk, s, reload, open)
            Spacer(Modifier.height(T.s4))
        }
    }
    // Null when the head may not review leave, or the count could not be read.
    leave.value?.let { n ->
        CountDoor(NIcons.date, s.get(K.staffLeaveTitle), s.get(K.staffLeaveEntryHint), n) { open("/m/staff-leave") }
    }
}

/** Shows the short-shift sheet for [view]; null closes it. */
private fun selectShort(state: MutableState<ShortView?>, view: ShortView?) {
    state.value = view
}

/** Opens the substitute sheet for [view]; null closes it. */
private fun selectUrgent(state: MutableState<UrgentView?>, view: UrgentView?) {
    state.value = view
}

/*
 * Routes taps from a manager's home screen and draws its reusable pieces. An urgent item with a
 * short view is passed to selectShort; otherwise its route, if any, goes to onNavigate. Each ward
 * click first hands null to the matching select helper and then navigates to the fixed "/m/ward"
 * route. Forbidden shows a lock empty state built from localized strings. CountDoor draws a
 * clickable card row: icon, title with an optional hint, a count chip, and a trailing next arrow.
 */
/**
 * The short view takes precedence over the route, so an item with both only updates shortPreview.
 * An item with neither does nothing.
 */
private fun onUrgentTapped(view: UrgentView, onNavigate: (String) -> Unit, shortPreview: MutableState<ShortView?>) {
    when {
        view.short != null -> selectShort(shortPreview, view.short)
        else -> view.route?.let { onNavigate(it) }
    }
}

private fun onUrgentSelected(view: UrgentView, selected: MutableState<UrgentView?>) =
    selectUrgent(selected, view)

private fun readFlag(value: MutableState<Boolean>): Boolean = value.value

private fun writeFlag(value: MutableState<Boolean>, flag: Boolean) {
    value.value = flag
}

/**
 * Passes null to selectShort before navigating, so the preview state is reset ahead of the route
 * change.
 */
private fun onShortWardClick(onNavigate: (String) -> Unit, shortPreview: MutableState<ShortView?>) {
    selectShort(shortPreview, null)
    onNavigate("/m/ward")
}

/**
 * Mirrors onShortWardClick for the urgent selection state, resetting it before the same
 * navigation.
 */
private fun onUrgentWardClick(onNavigate: (String) -> Unit, selected: MutableState<UrgentView?>) {
    selectUrgent(selected, null)
    onNavigate("/m/ward")
}

@Composable
fun Forbidden(s: Strings) = EmptyState(
    title = s[K.forbiddenTitle],
    body = s[K.forbiddenBody],
    icon = NIcons.lock,
)

@Composable
fun CountDoor(icon: ImageVector, title: String, hint: String?, count: Int, onClick: () -> Unit) {
    // The whole card is the tap target; onClick is the only interaction.
    NCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative icon with no content description; the title text carries the meaning for
            // accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Ink.primary)
            Spacer(Modifier.width(T.S4))
            // Weight 1 lets the text column take the leftover width, which pushes the chip and
            // arrow to the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = TypeScale.label, color = Ink.primary)
                // A null hint drops both the spacer and the caption, so the card is shorter.
                if (hint != null) {
                    Spacer(Modifier.height(T.S1))
                    Text(hint, style = TypeScale.caption, color = Ink.secondary)
                }
            }
            // The chip appears only for a positive count: 3 shows "3", while 0 or a negative count
            // shows no chip.
            if (count > 0) {
                Spacer(Modifier.width(T.S2))
                // Accent count chip; LtrText keeps the number left-to-right.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(T.RSm))
                        .background(Ink.accent)
                        .padding(horizontal = T.S3, vertical = T.S1),
                ) {
                    LtrText(
                        count.toString(),
                        TypeScale.caption.copy(fontWeight = FontWeight.Bold),
                        MaterialTheme.colorScheme.surface,
                    )
                }
            }
            // This spacer is always drawn, so the arrow keeps its gap whether or not the chip is
            // shown.
            Spacer(Modifier.width(T.S2))
            Icon(NIcons.next, contentDescription = null, modifier = Modifier.size(18.dp), tint = Ink.secondary)
        }
    }
}

/*
 * Renders one urgent item of the manager home screen as a tappable card, choosing its accent,
 * chip, offer text or substitute button and trailing arrow from the fields of an UrgentView.
 */
// Card for one urgent item: tone colour, optional shift chip, title and subtitle,
// the offer line or a find-substitute button, and a trailing icon when it can be opened.
@Composable
private fun UrgentCard(
    view: UrgentView,
    strings: Strings,
    onOpen: () -> Unit,
    onFind: () -> Unit,
) {
    // Only the bad and warn tones get an accent colour; any other tone leaves it null, so the card
    // is drawn without one.
    val accent = when (view.tone) {
        Tint.bad -> Ink.bad
        Tint.warn -> Ink.warn
        else -> null
    }
    // The card only opens when there is a shortcut or a route to follow.
    val clickable = view.short != null || view.route != null
    // When neither short nor route is set, takeIf yields null, so NCard receives no click handler
    // at all rather than a handler that does nothing.
    NCard(startRule = accent, onClick = onOpen.takeIf { clickable }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            view.shiftCode?.let { code ->
                ShiftChip(code)
                Spacer(Modifier.width(T.s3))
            }
            // Weight 1 gives the text column all width left after the chip and the arrow, so long
            // titles wrap inside it instead of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(view.title, style = TypeScale.label, color = Ink.primary, maxLines = 2)
                // An empty subtitle skips both the text and its spacer, so no blank gap appears
                // under the title.
                if (view.sub.isNotEmpty()) {
                    Spacer(Modifier.height(T.s1))
                    Text(view.sub, style = TypeScale.caption, color = Ink.secondary, maxLines = 2)
                }
                // The offer line or the substitute button appears only for items tied to a shift.
                // With a shift code and no offer line, the button calls onFind.
                if (view.shiftCode != null) {
                    Spacer(Modifier.height(T.s2))
                    val offerLine = view.offerLine
                    if (offerLine != null) {
                        Text(
                            offerLine, style = TypeScale.caption, color = Ink.good,
                        )
                    } else {
                        TonalButton(onClick = onFind) {
                            Text(strings[K.onDutyFindSubstitute], style = TypeScale.label)
                        }
                    }
                }
            }
            // This repeats the clickable test, so the arrow appears exactly when the card responds
            // to taps.
            if (view.short != null || view.route != null) {
                Spacer(Modifier.width(T.s2))
                Icon(NIcons.Next, null, modifier = Modifier.size(18.dp), tint = Ink.secondary)
            }
        }
    }
}

/** Keeps [state] on the card's latest duty status. */
private suspend fun syncDutyStatus(
    desk: HeadDesk,
    card: HeadDutyCard,
    state: MutableState<String?>,
) {
    // Sets the current status at once, then reads it again on refreshDutyCardStatus's interval
    // until the effect's coroutine is cancelled.
    state.value = desk.status(card)
    refreshDutyCardStatus(desk, card, state)
}

/** One on-shift card: the shift, who leads it, the inbound handover and the on-duty members. */
@Composable
private fun DutyCardView(
    card: HeadDutyCard,
    today: HeadDutyCard?,
    tomorrow: HeadDutyCard?,
    onDuty: (HeadDutyCard) -> Unit,
    desk: HeadDesk,
    strings: Strings,
    refreshCards: () -> Unit,
    onRoster: (route: String) -> Unit,
) {
    // The member picked for promotion to lead.
    var leadCandidate by remember { mutableStateOf<DutyMember?>(null) }
    // The whole card is clickable and reports itself, so the caller can tell today's card from the
    // next day's.
    NCard(modifier = Modifier.fillMaxWidth(), onClick = { onDuty(card) }) {
        Text(
            card.heading,
            color = Ink.quiet,
            style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
        )
        // A card with no shift code shows only its empty text, and everything below this point is
        // skipped.
        if (card.code == null) {
            Spacer(Modifier.height(T.s2))
            Text(card.empty, color = Ink.secondary, style = TypeScale.caption)
        } else {
            Spacer(Modifier.height(T.s3))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reached only in the branch where code was found non-null.
                ShiftChip(card.code!!)
                Spacer(Modifier.width(T.s2))
                Text(
                    card.title,
                    color = Ink.secondary,
                    style = TypeScale.label.copy(fontWeight = FontWeight.Normal),
                    maxLines = 2,
                )
            }
            card.time?.let {
                Spacer(Modifier.height(T.s2))
                LtrText(it, TypeScale.figure, Ink.primary)
            }
            // Remembered per card and seeded synchronously, so the first frame already shows the
            // status. A new card value starts a fresh state.
            val status = remember(card) { mutableStateOf<String?>(desk.status(card)) }
            // Restarts the flow subscription whenever the card changes, and stops it when the card
            // leaves composition.
            LaunchedEffect(card) { syncDutyStatus(desk, card, status) }
            status.value?.let {
                Spacer(Modifier.height(T.s1))
                // A polite live region makes accessibility services announce status changes
                // without interrupting current speech.
                Text(
                    it,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = Ink.accent,
                    style = TypeScale.label,
                )
            }
            card.inCharge?.let {
                Spacer(Modifier.height(T.s3))
                Leader(strings.get(K.rosterLeadMark), it)
            }
            card.secondInCharge?.let {
                Spacer(Modifier.height(T.s1))
                Leader(strings.get(K.secondInCharge), it)
            }
            // The inbound handover, with its author when known.
            card.handover?.let { text ->
                Spacer(Modifier.height(T.s4))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.rSm))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(T.s3),
                ) {
                    Text(
                        strings.get(K.onDutyHandoverIn),
                        color = Ink.quiet,
                        style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // The author line is shown only when handoverBy is present and non-empty.
                    card.handoverBy?.takeIf { it.isNotEmpty() }?.let {
                        Spacer(Modifier.height(T.s1))
                        Text(it, color = Ink.secondary, style = TypeScale.caption)
                    }
                    Spacer(Modifier.height(T.s2))
                    Text(text, color = Ink.primary, style = TypeScale.body)
                    // The history list appears only when the card has earlier entries.
                    if (card.history.isNotEmpty()) {
                        HandoverHistory(strings, card.history)
                    }
                }
            }
            Spacer(Modifier.height(T.s4))
            Text(card.countLabel, color = Ink.secondary, style = TypeScale.caption)
            Spacer(Modifier.height(T.s1))
            card.members.forEach { member ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = T.tapMin)
                        .then(
                            when (val memberRoute = member.route) {
                                null -> Modifier
                                else -> Modifier.clickable { onRoster(memberRoute) }
                            },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The photo is drawn at 32 dp, and the desk's photo address is handed over so that
                    // Photo can turn member.photoUrl into a loadable address.
                    Photo(member.photoUrl, member.name, 32.dp, dutyCardPhotoAddress(desk))
                    Spacer(Modifier.width(T.s3))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.name, color = Ink.primary, style = TypeScale.body, maxLines = 2)
                        member.tags?.let { tags ->
                            Text(
                                tags,
                                color = if (member.lead) Ink.warn else Ink.secondary,
                                style = TypeScale.caption,
                            )
                        }
                    }
                    // The current lead gets a fixed star, and only a non-lead who canMakeLead gets
                    // a star button. A member who is neither shows no icon.
                    if (member.lead) {
                        Icon(
                            NIcons.star,
                            contentDescription = strings.get(K.rosterLeadMark),
                            modifier = Modifier.size(18.dp),
                            tint = Ink.warn,
                        )
                    } else if (member.canMakeLead) {
                        // Records the chosen member as the lead candidate in this card's
                        // remembered state, which raises the reason dialog below.
                        IconButton(onClick = { leadCandidate = member }) {
                            Icon(
                                NIcons.star,
                                contentDescription = strings.get(K.onDutyMakeLead),
                                modifier = Modifier.size(18.dp),
                                tint = Ink.line,
                            )
                        }
                    }
                }
            }
        }
    }
    // Asks for the reason before the candidate is put in charge; the cards reload once it is done.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    leadCandidate?.let { member ->
        ReasonDialog(
            strings,
            title = strings.get(K.onDutyMakeLead),
            label = strings.get(K.rosterSheetReason),
            confirm = strings.get(K.onDutyMakeLead),
            body = desk.makeLeadBody(member),
            onDismiss = { leadCandidate = null },
            hint = strings.get(K.onDutyMakeLeadConfirm),
        ) { reason -> dutyCardViewSubmit(scope, desk, card, member, toaster, refreshCards, reason) }
    }
}

/*
 * Backs a head's duty-card screen. Small wrappers read a text state, set the chosen duty member
 * and start a duty submission on a coroutine scope. A collapsible list shows handover history, and
 * Photo draws a person avatar with a photo over it once the photo loads. Submission runs in a
 * coroutine and hands the toaster and the done callback on to makeDutyCardLead.
 */
private fun dutyCardViewValue(state: MutableState<String>): String = state.value

/**
 * Passes the chosen member on to setDutyMemberState, with the member and state in reverse
 * order.
 */
private fun dutyCardViewSelect(member: DutyMember, state: MutableState<DutyMember>) { setDutyMemberState(state, member) }

private fun dutyCardViewSubmit(
    scope: CoroutineScope,
    desk: HeadDesk,
    card: HeadDutyCard,
    member: DutyMember,
    toaster: Toaster,
    onDoneRef: () -> Unit,
    reason: String,
) {
    // The launched job is not returned, so it ends only when it completes or when the scope is
    // cancelled.
    scope.launch {
        makeDutyCardLead(desk, card, member, reason, toaster, onDoneRef)
    }
}

@Composable private fun HandoverHistory(strings: Strings, list: List<HandoverVersion>) {
    // Starts collapsed on each new composition, so the history closes again if this leaves the
    // screen.
    var expanded by remember { mutableStateOf(false) }
    // heightIn keeps the tap target at least T.tapMin tall, and each tap flips the expanded flag.
    Text(strings.get(K.onDutyHandoverHistory), Modifier.heightIn(min = T.tapMin).clickable(role = Role.Button) { expanded = !expanded }.padding(vertical = T.s3), color = Ink.accent, style = TypeScale.label)
    if (expanded) list.forEach { v ->
        Column(Modifier.padding(bottom = T.s3), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(v.author, color = Ink.secondary, style = TypeScale.caption)
            // A version with no stamp shows only its author and body.
            v.stamp?.let { stamp -> LtrText(stamp, style = TypeScale.caption, color = Ink.secondary) }
            Spacer(Modifier.height(T.s1))
            Text(v.body, color = Ink.primary, style = TypeScale.body)
        }
    }
}

/** Avatar for a person that shows the photo at [url], resolved through [address], once it has loaded. */
@Composable fun Photo(url: String?, name: String, size: Dp, address: (String) -> String, gender: String? = null) {
    PersonAvatar(gender, size) {
        // Only load when a photo URL is present.
        if (!url.isNullOrEmpty()) {
            // Keyed on address and url, so the suspend loader is rebuilt only when one of them
            // changes.
            val load = remember(address, url) { suspend { address(url) } }
            // Until the bitmap is ready (null), only the avatar drawn by PersonAvatar shows.
            rememberBitmap(url, load)?.let {
                // Crop fills the size square and trims whatever overflows.
                Image(it.asImageBitmap(), null, Modifier.size(size), contentScale = ContentScale.Crop)
            }
        }
    }
}

/*
 * Provides two private composables for the manager home screen: an inline leader row of star,
 * label and name, and a bottom sheet that renders a ShortView. The sheet is a pure function of the
 * view it gets, and its dismissal and roster navigation are left to the caller through onDismiss
 * and openRoster. Strings supplies only the button text.
 */
@Composable
private fun Leader(label: String, name: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes the star decorative, so accessibility services skip it
        // and read the texts beside it.
        Icon(NIcons.Star, contentDescription = null, tint = Ink.warn, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(T.s2))
        // The colon and space are appended here, so callers pass the bare label.
        Text("$label: ", style = TypeScale.caption, color = Ink.secondary)
        Text(name, style = TypeScale.label, color = Ink.primary)
    }
}

/** One short shift at a glance: its header, what's missing and any offer made. */
@Composable
private fun ShortSheet(view: ShortView, strings: Strings, onDismiss: () -> Unit, openRoster: () -> Unit) {
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s6)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShiftChip(view.code)
                Spacer(Modifier.width(T.s3))
                Text(view.header, style = TypeScale.label, color = Ink.secondary)
            }
            Spacer(Modifier.height(T.s4))
            Text(view.title, style = TypeScale.title, color = Ink.bad)
            // When offer is null, both its spacer and its text are skipped, so no gap is left
            // below the title.
            view.offer?.let {
                Spacer(Modifier.height(T.s2))
                Text(it, style = TypeScale.label, color = Ink.good)
            }
            Spacer(Modifier.height(T.s3))
            // Each need is drawn as its own padded line in list order, and an empty list adds
            // nothing between the fixed spacers.
            view.needs.forEach { Text(it, style = TypeScale.body, color = Ink.primary, modifier = Modifier.padding(bottom = T.s2)) }
            Spacer(Modifier.height(T.s4))
            // The button label is looked up through strings by key each time the sheet recomposes.
            PrimaryButton(strings.get(K.homeHeadOpenRoster), false, openRoster)
        }
    }
}

/*
 * Shows a sheet of substitute candidates for one urgent shift and sends the chosen ones to the
 * desk. Candidates come from desk.candidates through rememberLoad, and substituteSheetContent
 * renders them once ready or offers a retry. A selection set, seeded from the loaded list, is
 * edited by the checkboxes, and the send button offers the shift to the ticked nurses. Success
 * reports through sent and a toast, then closes the sheet.
 */
// Bottom sheet for picking substitutes for an urgent shift; recommended candidates start selected.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubstituteSheet(
    desk: HeadDesk,
    s: Strings,
    dept: String,
    u: UrgentView,
    onDismiss: () -> Unit,
    openRoster: () -> Unit,
    sent: () -> Unit,
) {
    // Retry counter: onRetry increments it, giving rememberLoad a new input alongside u.key.
    val reloads = remember { mutableIntStateOf(0) }
    val load = rememberLoad(s, reloads.intValue, u.key) { desk.candidates(dept, u) }
    // Rebuilt whenever load changes, so earlier ticks are dropped. Before Ready the set is empty;
    // once Ready it holds the recommended ids, e.g. A recommended and B not gives {A}.
    val selected = remember(load) {
        mutableStateOf(
            ((load as? Load.Ready)?.value ?: emptyList()).filter { it.recommended }.map { it.employeeId }.toSet()
        )
    }
    // Set while the offer is on its way, so the send button shows its busy state.
    val sending = remember { mutableStateOf(false) }
    // Coroutine scope for the suspending offer started from the send button.
    val scope = rememberCoroutineScope()
    val toast = localToast.current
    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        substituteSheetContent(s, load, openRoster, desk, scope, dept, u, selected, toast, sent, onDismiss, reloads, sending)
    }
}

/*
 * Renders the body of a sheet for picking substitutes for an urgent request, and sends the picked
 * people a notification. The caller owns all mutable state: the selected employee ids, a retry
 * counter and a sending flag. This code reads that state and writes it through small private
 * helpers. The `load` value chooses between a skeleton, a failure view whose retry bumps the
 * counter, and the candidate list. Sending launches a coroutine in the caller's scope that calls
 * `desk.offer` through substituteSheetLaunch, then shows the answer's toast and runs the callbacks.
 */
/**
 * Stateless over its inputs, so a recomposition with the same load and state values draws the same
 * sheet. The selection survives only as long as the caller keeps the `selected` state object.
 */
@Composable
fun substituteSheetContent(
    strings: Strings,
    load: Load<List<Candidate>>,
    onOpenRoster: () -> Unit,
    desk: HeadDesk,
    scope: CoroutineScope,
    dept: String,
    view: UrgentView,
    selected: MutableState<Set<String>>,
    toaster: Toaster,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
    retries: MutableIntState,
    sending: MutableState<Boolean>,
) {
    // The vertical scroll lets a long candidate list plus the send button fit in the sheet.
    Column(
        modifier = Modifier
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null shift code becomes an empty string, so the chip is always drawn.
            ShiftChip(view.shiftCode.orEmpty())
            Spacer(modifier = Modifier.width(T.S3))
            Text(
                text = desk.substituteHeader(view),
                style = TypeScale.label,
                color = Ink.secondary,
            )
        }
        Spacer(modifier = Modifier.height(T.S3))
        Text(
            text = strings[K.onDutyFindSubstitute],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        Spacer(modifier = Modifier.height(T.S3))

        // The local `list` lets smart casts reach `value` on Ready and the failure data on Failed.
        when (val list = load) {
            Load.Loading -> LoadingSkeleton(3, 56)
            is Load.Failed -> Failed(list, strings) { retries.setRetryCount(retries.retryCount() + 1) }
            is Load.Ready -> {
                // An empty Ready list shows a message and a roster shortcut instead of the picker.
                if (list.value.isEmpty()) {
                    Text(
                        text = strings[K.onDutyNoCandidates],
                        style = TypeScale.body,
                        color = Ink.primary,
                    )
                    Spacer(modifier = Modifier.height(T.S4))
                    // Passes false in the same argument slot that the send button fills with the
                    // sending flag.
                    PrimaryButton(
                        strings[K.homeHeadOpenRoster],
                        false,
                        onOpenRoster,
                    )
                } else {
                    // Both the row click and the checkbox call the same toggle, so tapping either
                    // one flips the same entry once.
                    list.value.forEach { candidate ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = T.TapMin)
                                .clickable { selected.toggleCandidate(candidate) },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Membership is checked by employeeId, so two candidates with the same
                            // id show the same checked state.
                            val isSelected = candidate.employeeId in selected.selectedIds()
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { selected.toggleCandidate(candidate) },
                            )
                            Photo(
                                candidate.photoUrl,
                                candidate.name,
                                32.dp,
                                substitutePhotoAddress(desk),
                            )
                            Spacer(modifier = Modifier.width(T.S3))
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = candidate.name,
                                    style = TypeScale.body,
                                    color = Ink.primary,
                                    maxLines = 2,
                                )
                                if (candidate.line.isNotEmpty()) {
                                    Text(
                                        text = candidate.line,
                                        style = TypeScale.caption,
                                        color = Ink.secondary,
                                    )
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(T.S2))
                    Text(
                        text = strings[K.onDutyPickHint],
                        style = TypeScale.caption,
                        color = Ink.secondary,
                    )
                    Spacer(modifier = Modifier.height(T.S4))
                    // The label is built from the selection size, so picking two people gives
                    // `sendLabel(2)`. The button is enabled only while at least one id is
                    // selected, and it shows the busy state while sending is true.
                    PrimaryButton(
                        desk.sendLabel(selected.selectedIds().size),
                        sending.isSending(),
                        {
                            // The coroutine lives in the caller's scope, not in this composition.
                            // dept is the department the offer goes out from.
                            substituteSheetLaunch(scope, sending, desk, dept, view, toaster, onSent, onDismiss, selected)
                        },
                        enabled = selected.selectedIds().isNotEmpty(),
                    )
                }
            }
        }
    }
}

/**
 * Thin accessors keep the reads and writes of the hoisted state in one place.
 */
private fun MutableIntState.retryCount(): Int = value

private fun MutableIntState.setRetryCount(value: Int) {
    this.value = value
}

private fun MutableState<Set<String>>.selectedIds(): Set<String> = value

private fun MutableState<Boolean>.isSending(): Boolean = value

/**
 * Builds a new set each time, so the state sees a changed value and recomposes. For example,
 * toggling "b" on {"a"} gives {"a","b"}, and toggling "a" on {"a"} gives an empty set.
 */
private fun MutableState<Set<String>>.toggleCandidate(candidate: Candidate) {
    value = if (candidate.employeeId in value) {
        value - candidate.employeeId
    } else {
        value + candidate.employeeId
    }
}

/*
 * Shows a head desk's staff leave list and holds helpers for a substitute sheet's selection and
 * submission. StaffLeaveScreen reads desk.leaveDept: if it is null the screen shows Forbidden,
 * otherwise it shows a pull-to-refresh list loaded through rememberLoad. A single integer counter
 * drives every reload: resuming the screen, pulling down and pressing retry all bump it, and the
 * new key makes rememberLoad fetch again. A row opens its leave request, and the bump on resume
 * refreshes the board when the user comes back.
 */
/** 切换候选人的勾选：已选就移除，否则加入。 */
private fun substituteSheetToggle(candidate: Candidate, state: MutableState<Set<String>>) =
    setStringSetState(
        state,
        if (state.selectedIds().contains(candidate.employeeId))
            state.selectedIds() - candidate.employeeId
        else
            state.selectedIds() + candidate.employeeId,
    )

/**
 * The parameters dept, view, toaster, onDone and onClose are passed unchanged to
 * substituteSheetSend, so when the callbacks fire is decided there.
 */
private fun substituteSheetLaunch(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    desk: HeadDesk,
    dept: String,
    view: UrgentView,
    toaster: Toaster,
    onDone: () -> Unit,
    onClose: () -> Unit,
    selected: MutableState<Set<String>>,
) {
    // This runs synchronously before the launch, so the update to sending happens before any step of
    // the coroutine, which gets this same boolean state along with the selection set selected.
    writeFlag(sending, true)
    scope.launch { substituteSheetSend(desk, dept, view, toaster, onDone, onClose, selected, sending) }
}

/** 员工休假页：有休假科室时显示可下拉刷新的列表，否则显示无权限。 */
@Composable
fun StaffLeaveScreen(desk: HeadDesk, s: Strings, onBack: () -> Unit, open: (String) -> Unit) {
    val dept = desk.leaveDept
    // Only changes to this counter matter, not its value: each increment passes a new key to
    // rememberLoad and so starts a fresh load.
    val reload = remember { mutableIntStateOf(0) }
    // Only the pull gesture sets this to true, so reloads from resume or retry never show the pull
    // indicator.
    val refreshing = remember { mutableStateOf(false) }
    // 每次回到前台（ON_RESUME）就重载一次列表。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { reload.intValue++ }

    NScreen(s.get(K.staffLeaveTitle), onBack, s.get(K.back)) { pad ->
        if (dept == null) {
            Box(Modifier.padding(pad), contentAlignment = Alignment.TopStart) {
                Forbidden(s)
            }
        } else {
            // The keys are the counter value and dept, so a change to either one reloads. For
            // example, when the counter goes from 2 to 3, loadStaffLeave(desk, dept) runs again.
            val load = rememberLoad(s, reload.intValue, dept) { loadStaffLeave(desk, dept) }
            // Clears the spinner each time a new load result arrives. Without this line, the
            // spinner set by onRefresh would never stop.
            LaunchedEffect(load) { refreshing.value = false }
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    refreshing.value = true
                    reload.intValue++
                },
                modifier = Modifier.padding(pad).fillMaxSize(),
            ) {
                // Retry bumps the same counter as the pull gesture, so both reload the same way. A
                // row opens the leave request behind it.
                staffLeaveContent(load, s, reload) { openLeaveRequest(open, it) }
            }
        }
    }
}

/*
 * Renders the staff-leave board from a Load result: a skeleton while loading, a failure view with
 * a retry, an empty state when there are no groups, or grouped member cards otherwise. The
 * composable keeps no state of its own. The board, strings and retry counter all come from the
 * caller, and tapping a card only calls openMember. Retrying works by incrementing the shared
 * MutableIntState, so whatever reads that counter decides when to load again.
 */
/* ── Staff leave ─────────────────────────────────────────────────────────── */

/**
 * A read-only board of team members on leave, in groups. It carries no action: a row
 * only opens the member through [openMember].
 */
@Composable
private fun BoxScope.staffLeaveContent(
    load: Load<StaffLeaveBoard>,
    strings: Strings,
    retry: MutableIntState,
    openMember: (StaffLeaveView) -> Unit,
) {
    // The whole board, with every group and card, sits in this one column, so it scrolls as a
    // single page rather than per group.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pageScroll()
            .padding(horizontal = T.gutter, vertical = T.s4),
    ) {
        // Each Load state gets its own branch. The Failed lambda only bumps the counter, for
        // example from 2 to 3, and never calls a loader itself.
        when (load) {
            // Four placeholder rows, each of height 110, stand in while the board loads.
            Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 110)
            is Load.Failed -> Failed(load, strings) { retry.intValue = retry.intValue + 1 }
            is Load.Ready -> {
                val board = load.value
                // Only an empty group list picks the empty state. A board with groups still shows
                // its summary and titles even if a group has no rows.
                if (board.groups.isEmpty()) {
                    EmptyState(
                        title = strings.get(K.staffLeaveNone),
                        body = strings.get(K.staffLeaveNoneBody),
                        true,
                        icon = NIcons.date,
                    )
                } else {
                    // The summary is shown once, above all the groups, and only when at least one
                    // group exists.
                    Text(
                        text = board.summary,
                        color = Ink.secondary,
                        style = TypeScale.label,
                        modifier = Modifier.padding(bottom = T.s4),
                    )
                    // Groups appear in list order. Each one is a caption title followed by one
                    // card per row.
                    board.groups.forEach { group ->
                        Text(
                            text = group.title,
                            color = Ink.quiet,
                            style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Spacer(Modifier.height(T.s3))
                        group.rows.forEach { row ->
                            // The whole card opens the member; it has no action of its own.
                            NCard(onClick = { openMember(row) }) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // weight(1f) gives the name all the width the status chip
                                    // leaves free. maxLines = 1 keeps a long name to a single
                                    // line, so the chip stays in place.
                                    Text(
                                        text = row.name,
                                        color = Ink.primary,
                                        style = TypeScale.label,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                    )
                                    Spacer(Modifier.width(T.s3))
                                    // A pending row gets the warn colour and every other row gets
                                    // good. The chip text comes from row.state either way.
                                    StatusChip(
                                        label = row.state,
                                        tone = if (row.pending) Ink.warn else Ink.good,
                                    )
                                }
                                Spacer(Modifier.height(T.s2))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The shift code chip is always shown, whether or not a type
                                    // name follows it.
                                    ShiftChip(code = row.code)
                                    // The type name beside the code is optional; without one
                                    // the code shows alone.
                                    row.typeName?.let {
                                        Spacer(Modifier.width(T.s2))
                                        Text(
                                            text = it,
                                            color = Ink.secondary,
                                            style = TypeScale.caption,
                                            maxLines = 1,
                                        )
                                    }
                                }
                                Spacer(Modifier.height(T.s3))
                                // The date range is drawn with LtrText, while the other lines on
                                // the card use Text.
                                LtrText(
                                    text = row.range,
                                    style = TypeScale.caption,
                                    color = Ink.primary,
                                )
                                Spacer(Modifier.height(T.s1))
                                // Unlike the extra line below, the back text is always drawn, with
                                // no emptiness check.
                                Text(
                                    text = row.back,
                                    color = Ink.secondary,
                                    style = TypeScale.caption,
                                )
                                // An extra line, shown only when the row has one.
                                if (row.line.isNotEmpty()) {
                                    Spacer(Modifier.height(T.s1))
                                    Text(
                                        text = row.line,
                                        color = Ink.secondary,
                                        style = TypeScale.caption,
                                    )
                                }
                            }
                            // This s3 spacer follows every card, so cards in the same group sit s3
                            // apart.
                            Spacer(Modifier.height(T.s3))
                        }
                        // Each group ends with one more s3, so the gap from a group's last card to
                        // the next title is s3 plus s3. A group with no rows still shows its title
                        // followed by the two s3 spacers.
                        Spacer(Modifier.height(T.s3))
                    }
                }
            }
        }
    }
}

/*
 * Private helpers for the manager home screen either put a new value into a Compose state object
 * that the caller owns, or pass a route string to a navigation callback. Each setter is one plain
 * assignment, so composables that read that state recompose with the new value. Nothing is read
 * back or checked here.
 */
/**
 * The route ends with the string form of view.id as its last path segment, so id 42 gives
 * "/m/request/leave/42". The callback decides how to navigate.
 */
private fun openLeaveRequest(navigate: (String) -> Unit, view: StaffLeaveView) {
    navigate("/m/request/leave/${view.id}")
}

private fun setDutyMemberState(state: MutableState<DutyMember>, member: DutyMember) {
    state.value = member
}

/**
 * intValue writes the primitive Int directly, so MutableIntState does not box it.
 */
private fun setHomeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * A null value is stored like any other value and clears the state.
 */
private fun setNullableIntState(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setShortViewState(state: MutableState<ShortView>, view: ShortView) {
    state.value = view
}

private fun setStaffLeaveIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setStringSetState(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubstituteIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setUrgentViewState(state: MutableState<UrgentView>, view: UrgentView) {
    state.value = view
}
