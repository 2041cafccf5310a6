/*
 * Shows the registrations waiting for approval and lets a manager approve or reject each one.
 * ApprovalsScreen hosts its content in TabPage, loads the ApprovalQueue through rememberLoad, and
 * branches on the load state to a skeleton, a failure view with retry, an empty state, or one
 * RegistrationCard per pending registration. Each card keeps its own flags for the approve sheet,
 * the reject dialog and an in-flight decision. It runs the approve or reject call on a coroutine
 * scope tied to the card, then shows any toast and calls the screen's reload when the answer is ok
 * or asks to close. ApproveSheet sets the role and the placement of an approval together, loading
 * the roles for whichever ward is picked (rolesLoader); ChoiceRow and FactLine are the checkable
 * row and the labelled fact the sheet and the cards draw; registrationCardDone ends a decision
 * made through approveRegistration or rejectRegistration the same way, and so does a coverage
 * decision.
 *
 * CoverageScreen shows a ward's coverage gaps one period at a time (CoverageTab), with a sheet of
 * its periods. Each gap is a GapCard: gapCardContent draws its chain of offers (approve or reject
 * an accepted cover), the candidates it can be offered to, and accept-as-gap with a reason; the
 * small getters and setters after GapCard read and write the card's state holders.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ApprovalQueue
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Registration
import net.zalledor.shared.requests.Answer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.zalledor.design.LtrText
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.RoleOption
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableIntStateOf
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.BarIcon
import net.zalledor.design.HairLine
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.TonalButton
import net.zalledor.shared.manager.ChainLine
import net.zalledor.shared.manager.CoverCandidate
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.ExplainReason
import net.zalledor.shared.manager.Gap
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.PeriodRow

/** Lists the pending registrations awaiting approval. */
@Composable
public fun ApprovalsScreen(
    approvals: Approvals,
    strings: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TabPage(
        strings.get(K.approvalsTitle),
        onBack,
        strings,
        actions,
    ) { generation, reload ->
        val load = rememberLoad(strings, generation) { approvals.queue() }
        when (load) {
            Load.Loading -> LoadingSkeleton(3, 232)
            is Load.Failed -> Failed(load, strings, reload)
            is Load.Ready -> {
                val queue = load.value
                // An empty queue shows only the centered empty state, without the subtitle.
                if (queue.pending.isEmpty()) {
                    EmptyState(
                        title = strings.get(K.nothingPending),
                        icon = NIcons.select,
                    )
                } else {
                    Text(
                        strings.get(K.approvalsSubtitle),
                        color = Ink.primary,
                        style = TypeScale.body,
                    )
                    Spacer(Modifier.height(T.s5))
                    for (registration in queue.pending) {
                        // Keying by id ties each card's remembered flags to its registration
                        // rather than its position, so a reload that removes one entry does not
                        // pass its dimmed or open-dialog state to the next card.
                        key(registration.id) { RegistrationCard(approvals, strings, registration, queue, reload) }
                    }
                }
            }
        }
    }
}

@Composable
private fun RegistrationCard(
    approvals: Approvals,
    strings: Strings,
    registration: Registration,
    queue: ApprovalQueue,
    reload: () -> Unit,
) {
    // Dims the card while an approve or reject is in flight.
    var decided by remember { mutableStateOf(false) }
    var showApproveSheet by remember { mutableStateOf(false) }
    var showRejectDialog by remember { mutableStateOf(false) }
    // This scope belongs to the card's composition, so a pending approve or reject call is
    // cancelled if the card leaves the screen.
    val reloadScope = rememberCoroutineScope()
    val toaster = localToast.current

    // Clears the dimmed state, shows the answer's toast if it has one, and reloads the list only
    // when the answer is ok or asks to close. Otherwise the card stays enabled so the user can try
    // again.
    fun done(answer: Answer) {
        decided = false
        answer.toast?.let { toaster.show(it) }
        if (answer.ok || answer.close) reload()
    }

    // While decided is true, the card is drawn at half opacity and both buttons are disabled,
    // which blocks a second submission.
    NCard(modifier = Modifier.padding(bottom = T.s4).alpha(if (decided) 0.5f else 1f)) {
        Text(registration.name, color = Ink.content, style = TypeScale.itemTitle)
        // The detail line, the applicant's email, appears only when there is one.
        registration.email.ifEmpty { null }?.let { detail ->
            Text(detail, color = Ink.secondary, style = TypeScale.itemMeta)
        }
        // What the applicant asked for: the claimed role, then the hospital, ward, staff number and date.
        Text(registration.claim, color = Ink.secondary, style = TypeScale.itemMeta)
        registration.facts.forEach { FactLine(it) }
        Spacer(Modifier.height(T.s2))
        // Each button has weight 1f, so they share the row width equally after the spacer.
        Row(Modifier.fillMaxWidth()) {
            Button(
                enabled = !decided,
                onClick = { showApproveSheet = true },
                modifier = Modifier.weight(1f),
            ) { Text(strings.get(K.approve)) }
            Spacer(Modifier.width(T.s3))
            OutlinedButton(
                enabled = !decided,
                onClick = { showRejectDialog = true },
                modifier = Modifier.weight(1f),
            ) { Text(strings.get(K.reject)) }
        }
    }

    if (showApproveSheet) {
        ApproveSheet(
            approvals = approvals,
            strings = strings,
            registration = registration,
            queue = queue,
            onDismiss = { showApproveSheet = false },
            onApprove = { role, dept ->
                showApproveSheet = false
                decided = true
                reloadScope.launch {
                    done(approvals.approve(registration, role, dept))
                }
            },
        )
    }
    if (showRejectDialog) {
        // The reason is required, and the dialog body comes from the approvals object for this
        // registration.
        ReasonDialog(
            strings = strings,
            title = strings.get(K.reject),
            label = strings.get(K.rejectReason),
            confirm = strings.get(K.reject),
            body = approvals.rejectBody(registration),
            onDismiss = { showRejectDialog = false },
            onConfirm = { reason ->
                decided = true
                reloadScope.launch { done(approvals.reject(registration, reason)) }
            },
        )
    }
}

/** The approval sheet: role and placement set together. */
@Composable private fun ApproveSheet(
    approvals: Approvals,
    strings: Strings,
    registration: Registration,
    queue: ApprovalQueue,
    onDismiss: () -> Unit,
    onApprove: (String, String) -> Unit,
) {
    // Starts at the applicant's own ward. Because it keys the role load, picking a different ward
    // reloads the roles.
    var placementWard by remember { mutableStateOf(approvals.applicantWard(registration)) }
    // Stays null until a role row is tapped; the highlight and the approve button read
    // grant.chosen rather than this value directly.
    var chosenRole by remember { mutableStateOf<String?>(null) }
    // Only the retry callback of the failed state increments this, and each bump keys a fresh
    // load.
    var retryCount by remember { mutableIntStateOf(0) }
    NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
            Text(registration.name, style = TypeScale.heading, color = Ink.primary)

            SectionHeader(strings.get(K.grantedRole))
            Text(strings.get(K.roleClaimedHint), style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.S2))
            // Reloads whenever the retry count or the chosen ward changes.
            val roles = rememberLoad(strings, retryCount, placementWard) { rolesLoader(approvals, placementWard) }
            // Grant stays null while roles are loading or have failed, which keeps approve
            // disabled and hides both hints.
            val grant = (if (roles is Load.Ready) roles.value else null)?.let { approvals.grant(registration, it, chosenRole) }
            when (roles) {
                Load.Loading -> LoadingSkeleton(2, 44)
                is Load.Ready -> if (roles.value.isEmpty())
                    Text(strings.get(K.noGrantableRoles), style = TypeScale.body, color = Ink.primary,
                        modifier = Modifier.padding(vertical = T.S3))
                else for (role in roles.value)
                    ChoiceRow(NIcons.shield, role.name, selected = role.id == grant?.chosen) { chosenRole = role.id }
                is Load.Failed -> Failed(roles, strings) { retryCount++ }
            }
            // The caption under the role list appears only when grant reports a claim out of
            // reach.
            grant?.claimOutOfReach?.let {
                Spacer(Modifier.height(T.S2))
                Text(it, style = TypeScale.caption, color = Ink.secondary)
            }

            SectionHeader(strings.get(K.placement))
            Text(strings.get(K.placementHint), style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.S2))
            for (ward in approvals.placements(registration, queue))
                // Tapping a ward changes placementWard, so the role list drops back to Loading.
                ChoiceRow(NIcons.building, ward.name, selected = ward.id == placementWard) { placementWard = ward.id }
            Spacer(Modifier.height(T.S2))
            FactLine(JoinFact(strings.get(K.hospital), approvals.facility(registration), false))

            Spacer(Modifier.height(T.S6))
            // Ready is the role id sent with the ward as onApprove(roleId, wardId); null disables
            // the button.
            val ready = grant?.chosen
            PrimaryButton(strings.get(K.approveRegistration), false, enabled = ready != null,
                onClick = { ready?.let { onApprove(it, placementWard) } })
            // The pick-a-role hint appears only when roles exist but none is chosen, since an
            // empty list already shows noGrantableRoles.
            if (ready == null && grant != null && grant.roles.isNotEmpty()) {
                Spacer(Modifier.height(T.S2))
                Text(strings.get(K.pickRoleToGrant), style = TypeScale.caption, color = Ink.secondary)
            }
        }
    }
}

/** A checkable choice row (radio / checkbox); the selected pick is drawn in the accent colour. */
@Composable
fun ChoiceRow(icon: ImageVector, label: String, selected: Boolean, onClick: (() -> Unit)?) {
    // The clickable modifier is added only when onClick is non-null, so passing null gives a
    // read-only row with no click handling, while heightIn keeps the row at least T.tapMin tall.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = T.tapMin)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = T.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given because the label text beside the icon already names the
        // choice.
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = if (selected) Ink.accent else Ink.line)
        Spacer(Modifier.width(T.s3))
        // Weight 1f gives the label all the width left over, which pushes the trailing check to
        // the row's end; a selected row also switches to the label type style.
        Text(label, modifier = Modifier.weight(1f), color = if (selected) Ink.accent else Ink.primary, style = if (selected) TypeScale.label else TypeScale.body)
        if (selected) Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(19.dp), tint = Ink.accent)
    }
}

/**
 * Shows one labelled fact, with the label in a fixed 104dp column and the value taking the
 * remaining width, so labels line up across all facts on a card.
 */
@Composable
fun FactLine(f: JoinFact) {
    Row(modifier = Modifier.padding(bottom = T.s2), verticalAlignment = Alignment.Top) {
        Text(
            text = f.label,
            style = TypeScale.caption,
            color = Ink.secondary,
            modifier = Modifier.width(104.dp),
        )
        Spacer(Modifier.width(T.s3))
        // The ltr flag on the fact chooses LtrText for the value, matching how the card draws the
        // email above.
        if (f.ltr) {
            LtrText(
                text = f.value,
                style = TypeScale.body,
                color = Ink.primary,
                modifier = Modifier.weight(1f),
            )
        } else {
            Text(
                text = f.value,
                style = TypeScale.body,
                color = Ink.primary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Ends a registration decision: the card is enabled again, the answer's toast shows, and the list
 * reloads when the decision went through or the answer asks to close.
 */
internal fun registrationCardDone(toast: Toaster, reload: () -> Unit, busy: MutableState<Boolean>, answer: Answer) {
    busy.value = false
    answer.toast?.let { toast.show(it) }
    if (answer.ok || answer.close) reload()
}

/** The roles the approve sheet offers for [dept]: those Approvals reads for that ward. */
internal suspend fun rolesLoader(approvals: Approvals, dept: String): List<RoleOption> = approvals.roles(dept)

/**
 * The coverage tab of a ward: the ward switcher over the gaps of one period (CoverageTab), and the
 * sheet of the ward's published and closed periods, which the period line opens.
 */
@Composable
fun CoverageScreen(
    o: Oversight, c: Coverage, s: Strings,
    active: String?, onPick: (String) -> Unit, onBack: (() -> Unit)?,
) = WithWard(o, s, s.get(K.coverageTitle), active) { dept, wards ->
  val strings = s
  val periodsState = remember { mutableStateOf(emptyList<PeriodRow>()) }
  val periodState = remember { mutableStateOf<String?>(null) }
  val pickerState = remember { mutableStateOf(false) }
  // Periods start empty, so an open sheet shows the empty state until the list is filled.
  var periods by periodsState
  var selectedStart by periodState
  // This flag alone decides whether the sheet is composed; both dismissal and a row tap set it
  // back to false.
  var showSheet by pickerState
  LaunchedEffect(dept) { (load(s) { c.periods(dept) } as? Load.Ready)?.let { periods = it.value } }
  TabPage(s.get(K.coverageTitle), onBack, s, { WardSwitcher(s, wards, dept, onPick) }) { generation, reload ->
    CoverageTab(s, dept, c, periodState, periodsState, pickerState, generation, reload)
  }
  if (showSheet) {
    NSheet(onDismiss = { showSheet = false }) {
      // The scroll modifier comes before the padding, so the padding lies inside the scrolled
      // content. The bottom padding then scrolls with the last row instead of staying fixed.
      val modifier = Modifier
        .verticalScroll(rememberScrollState())
        .padding(horizontal = T.s5)
        .padding(bottom = T.s8)
      Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // An empty list shows only the empty state, with no heading or rows.
        if (periods.isEmpty()) {
          EmptyState(
            title = strings.get(K.scheduleNotPublished),
            icon = NIcons.calendar
          )
        } else {
          Text(
            text = strings.get(K.rosterPeriodsTitle),
            color = Ink.primary,
            style = TypeScale.heading
          )
          Spacer(modifier = Modifier.height(T.s3))
          // Newest period first; tapping one selects it and closes the sheet.
          periods.reversed().forEach { row ->
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = T.tapMin)
                .clickable {
                  // For periods A, B, C, the rows show C, B, A; tapping B stores B's start and
                  // closes the sheet in the same click.
                  selectedStart = row.start
                  showSheet = false
                },
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically
            ) {
              // The weight gives the range text all the spare width, so the chip sits at the row's
              // end.
              LtrText(
                text = row.range,
                style = TypeScale.body,
                color = Ink.primary,
                modifier = Modifier.weight(1f)
              )
              // Published periods get the good tint and all others the secondary tint; the chip
              // text is the row's state either way.
              StatusChip(
                label = row.state,
                tone = if (row.published) Ink.good else Ink.secondary
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Draws a title, a warning icon and a count chip, with the icon and chip sharing one caller-given
 * color.
 */
@Composable
private fun GapHeader(title: String, count: Int, color: Color) {
  Row(
    modifier = Modifier.padding(top = T.s5, bottom = T.s3),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = title,
      modifier = Modifier.weight(1f),
      color = Ink.primary,
      style = TypeScale.label
    )
    // The null description keeps screen readers to the title and count, since the icon only
    // repeats the warning.
    Icon(
      imageVector = NIcons.warn,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = color
    )
    Spacer(modifier = Modifier.width(T.s1))
    StatusChip(
      label = count.toString(),
      tone = color
    )
  }
}

/** Content of the coverage tab page: period navigation, then the open gaps of the shown period. */
@Composable
private fun ColumnScope.CoverageTab(
    strings: Strings,
    key: String,
    coverage: Coverage,
    periodState: MutableState<String?>,
    periodsState: MutableState<List<PeriodRow>>,
    pickerState: MutableState<Boolean>,
    generation: Int,
    reload: () -> Unit,
) {
    // Because period is delegated to periodState, any read of it, including inside the remembered
    // lambda below, sees the current state value rather than a copy taken at composition.
    var period by periodState
    val periods by periodsState
    // The suspend lambda is remembered only per coverage and key; it still fetches the newly
    // picked period because it reads the delegated period when it runs, and period is also in the
    // keys passed to rememberLoad.
    val load = rememberLoad(
        strings,
        generation,
        key, period,
        loader = remember(coverage, key) { suspend { coverage.load(key, period) } },
    )
    // While loading or after a failure view is null, so the header falls back to the picked period
    // and the generic periods title.
    val view = if (load is Load.Ready) load.value else null
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The period currently shown; neighbours are looked up by their start.
        val start = view?.periodStart ?: period ?: ""
        // The earlier arrow targets the last list entry whose start sorts before the current
        // start, and is hidden when no entry does.
        periods.lastOrNull { it.start < start }?.let { earlier ->
            BarIcon(NIcons.Previous, strings.get(K.rosterPeriodEarlier), onClick = { period = earlier.start })
        }
        // Takes the space between the arrows; tapping it only sets pickerState to true and leaves
        // the period unchanged.
        Text(
            view?.range ?: strings.get(K.rosterPeriodsTitle),
            modifier = Modifier.weight(1f).clickable { pickerState.value = true }.padding(horizontal = T.s1),
            color = Ink.primary,
            maxLines = 2,
            style = TypeScale.caption,
        )
        // The later arrow targets the first list entry whose start sorts after the current start.
        periods.firstOrNull { it.start > start }?.let { later ->
            BarIcon(NIcons.Next, strings.get(K.rosterPeriodLater), onClick = { period = later.start })
        }
        // Only shown once a period has been picked; tapping it sets period back to null, so
        // coverage.view is called with a null period.
        if (period != null) {
            TextButton(onClick = { period = null }) {
                Text(strings.get(K.rosterBackToToday), maxLines = 1, style = TypeScale.label)
            }
        }
    }
    Spacer(Modifier.height(T.s2))
    when (load) {
        Load.Loading -> LoadingSkeleton(3, 140)
        is Load.Failed -> Failed(load, strings, reload)
        is Load.Ready -> {
            val value = load.value
            // Checked first, so an unpublished schedule shows its notice even if it has gaps.
            if (!value.published) {
                EmptyState(strings.get(K.scheduleNotPublished), icon = NIcons.calendar)
            } else if (value.uncovered.isEmpty() && value.atRisk.isEmpty()) {
                EmptyState(strings.get(K.coverageNothingToDecide), icon = NIcons.Check)
            } else {
                // The read-only note is only needed when there are uncovered gaps the user cannot
                // act on.
                if (!value.canManage && value.uncovered.isNotEmpty()) {
                    Text(strings.get(K.coverageReadOnly), color = Ink.secondary, style = TypeScale.caption)
                    Spacer(Modifier.height(T.s4))
                }
                if (value.uncovered.isNotEmpty()) {
                    GapHeader(strings.get(K.uncovered), value.uncovered.size, Ink.Bad)
                    for (gap in value.uncovered) {
                        // Keying each card by gap.key keeps a card's remembered click handlers
                        // with its own gap when the list changes.
                        androidx.compose.runtime.key(gap.key) {
                            GapCard(coverage, strings, key, gap, false, value.canManage, reload)
                        }
                    }
                }
                if (value.atRisk.isNotEmpty()) {
                    GapHeader(strings.get(K.atRisk), value.atRisk.size, Ink.warn)
                    for (gap in value.atRisk) {
                        androidx.compose.runtime.key(gap.key) {
                            GapCard(coverage, strings, key, gap, true, value.canManage, reload)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One desk gap as an `NCard`, plus its accept-as-gap and reject-cover reason dialogs.
 */
@Composable
private fun GapCard(
    coverage: Coverage,
    strings: Strings,
    dept: String,
    gap: Gap,
    atRisk: Boolean,
    canManage: Boolean,
    onChanged: () -> Unit,
) {
    val pending = remember { mutableStateOf(false) }
    // True while an accept / reject request is in flight.
    val busy = remember { mutableStateOf(false) }
    val reasonOpen = remember { mutableStateOf(false) }
    // Selected ids start empty and survive recomposition because they are remembered.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // The accept-as-gap reason dialog (open).
    val acceptOpen = remember { mutableStateOf(false) }
    // The reject-cover reason dialog (null = closed).
    val rejectReason = remember { mutableStateOf<String?>(null) }
    // Cover page index as a primitive int state, starting at page 0.
    val coverPage = remember { mutableIntStateOf(0) }
    // The scope is tied to this composition, so requests it launched are cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Failure toasts use this; an exception with no message shows an empty string.
    val toaster = localToast.current
    // At-risk gaps use the warn colour, all others the bad colour; only the latter get a border.
    val warn = if (atRisk) Ink.warn else Ink.bad

    NCard(modifier = Modifier.padding(bottom = T.s3), startRule = if (atRisk) null else warn) {
        // The body receives every state holder, so whatever it writes into acceptOpen or
        // rejectReason decides which dialog appears below.
        gapCardContent(gap, strings, atRisk, canManage, coverage, dept, warn, scope, toaster, onChanged, busy, rejectReason, pending, reasonOpen, coverPage, selected, acceptOpen)
    }

    // The dialog exists only while the flag is true, and dismissing it sets the flag back to
    // false.
    if (isAcceptOpen(acceptOpen)) {
        ReasonDialog(
            strings = strings, title = strings.get(K.acceptAsGap),
            label = strings.get(K.acceptGapReason), confirm = strings.get(K.acceptAsGap),
            null, onDismiss = { setConfirmOpen(acceptOpen, false) },
            onConfirm = { reason ->
                scope.launch { setBusy(busy, true); registrationCardDone(toaster, onChanged, busy, coverage.acceptGap(dept, gap, reason)) }
            },
        )
    }
    // The non-null value is a gap id, not the reason text; for "g1", confirming sends
    // decideCover("g1", false, typed reason).
    currentRejectReason(rejectReason)?.let { gapId ->
        ReasonDialog(
            strings = strings, title = strings.get(K.coverRejectTitle),
            label = strings.get(K.coverRejectLabel), confirm = strings.get(K.coverReject),
            null, onDismiss = { setSelectedOffer(rejectReason, null) },
            onConfirm = { reason ->
                scope.launch { setBusy(busy, true); registrationCardDone(toaster, onChanged, busy, coverage.decideCover(gapId, false, reason)) }
            },
        )
    }
}

private fun isFillOpened(state: MutableState<Boolean>): Boolean = state.value

private fun setFillOpened(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal so code in other files can toggle the in-flight flag.
 */
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isWaiting(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the current selection snapshot; reading it inside composition subscribes the reader to
 * changes.
 */
internal fun selectedIdsOf(state: MutableState<Set<String>>): Set<String> = state.value

private fun isAcceptOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentRejectReason(state: MutableState<String?>): String? = state.value

/**
 * Passing null closes the reject dialog, while any non-null id reopens it for that gap.
 */
private fun setSelectedOffer(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Reads the page index without boxing it.
 */
private fun currentRetry(state: MutableIntState): Int = state.intValue

private fun setRetry(state: MutableIntState, value: Int) { state.intValue = value }

/** Confirms the cover that [line] offers, then refreshes the card. */
private fun approveGap(scope: CoroutineScope, busy: MutableState<Boolean>, coverage: Coverage, line: ChainLine, toaster: Toaster, onDone: () -> Unit) {
    setBusy(busy, true)
    scope.launch { registrationCardDone(toaster, onDone, busy, coverage.decideCover(line.offerId!!, true, null)) }
}

/**
 * Offers the gap to [candidate]: once sent she counts as offered from this card, and an offer that
 * went out (or one already waiting) marks the card waiting and refreshes the gaps.
 */
private fun toggleCandidate(scope: CoroutineScope, busy: MutableState<Boolean>, waiting: MutableState<Boolean>, coverage: Coverage, filter: String, gap: Gap, candidate: CoverCandidate, toaster: Toaster, onDone: () -> Unit, selectedIds: MutableState<Set<String>>) {
    setBusy(busy, true)
    scope.launch {
        val outcome = coverage.offer(filter, gap, candidate.employeeId)
        if (outcome.answer.ok) selectedIds.value += candidate.employeeId
        waiting.value = outcome.waiting
        registrationCardDone(toaster, onDone, busy, outcome.answer.copy(close = outcome.waiting))
    }
}

private suspend fun loadCandidates(coverage: Coverage, filter: String, gap: Gap): List<CoverCandidate> = coverage.candidates(filter, gap)

// Part of the DeskScreens file: the body of the gap card, drawn inside its column.
// It shows the gap's date, sentence and chain, the fill section with its candidates,
// and the accept-as-gap action.
@Composable
internal fun ColumnScope.gapCardContent(
    gap: Gap,
    strings: Strings,
    readOnly: Boolean,
    canAct: Boolean,
    coverage: Coverage,
    filter: String,
    iconTint: Color,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    // id of the offer whose reject was tapped
    selectedOffer: MutableState<String?>,
    fillOpened: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    retryCount: MutableIntState,
    // employee ids already offered from this card
    selectedIds: MutableState<Set<String>>,
    confirmOpen: MutableState<Boolean>,
) {
    // warning icon, shift code and date of the gap
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(NIcons.warn, null, Modifier.size(18.dp), tint = iconTint)
        Spacer(Modifier.width(T.s2))
        // The chip and its trailing spacer appear only when gap.code is non-null, so a gap without
        // a code puts the date right after the icon spacer.
        gap.code?.let { ShiftChip(it); Spacer(Modifier.width(T.s2)) }
        // weight(1f) gives the date all the width left after the icon and chip.
        LtrText(gap.date, TypeScale.label, Ink.primary, Modifier.weight(1f))
    }
    Spacer(Modifier.height(T.s2))
    Text(gap.sentence, style = TypeScale.body, color = Ink.primary)
    // chain lines, with approve / reject on offers
    if (gap.chain.isNotEmpty() || gap.nobody) {
        // This block is drawn when the chain has lines or the nobody flag is set; a gap with
        // neither shows only the header and sentence.
        Spacer(Modifier.height(T.s4))
        gap.chain.forEach { line ->
            if (line.offerId != null) {
                // Lines carrying an offerId are offers and use the label style; lines without one
                // fall to the else branch and use the quiet caption style.
                Text(line.text, style = TypeScale.label, color = Ink.primary)
                if (canAct) {
                    Spacer(Modifier.height(T.s3))
                    Row {
                        // The approve lambda is remembered on scope, coverage, line, toaster and
                        // onDone, so the same instance is reused across recompositions until one
                        // of these changes.
                        val approve = remember(scope, coverage, line, toaster, onDone) {
                            { approveGap(scope, busy, coverage, line, toaster, onDone) }
                        }
                        // Approve and reject are both disabled whenever busy reads true.
                        Button(
                            onClick = approve,
                            enabled = !isBusy(busy),
                            modifier = Modifier.weight(1f),
                        ) { Text(strings.get(K.coverApprove), style = TypeScale.label) }
                        Spacer(Modifier.width(T.s3))
                        // Reject does not act by itself; it only stores line.offerId in
                        // selectedOffer, and whatever reads that state handles the rest.
                        TonalButton(
                            onClick = remember(line) { { setSelectedOffer(selectedOffer, line.offerId) } },
                            enabled = !isBusy(busy),
                            modifier = Modifier.weight(1f),
                        ) { Text(strings.get(K.coverReject), style = TypeScale.label) }
                    }
                }
            } else {
                Text(line.text, style = TypeScale.caption, color = Ink.quiet)
            }
            Spacer(Modifier.height(T.s2))
        }
        // The nobody notice is a warning label, then the closest text if gap.closest is non-null,
        // then a hint caption.
        if (gap.nobody) {
            Text(strings.get(K.coverNobody), style = TypeScale.label, color = Ink.warn)
            gap.closest?.let {
                Spacer(Modifier.height(T.s1))
                Text(it, style = TypeScale.caption, color = Ink.quiet)
            }
            Spacer(Modifier.height(T.s1))
            Text(strings.get(K.coverNobodyHint), style = TypeScale.caption, color = Ink.quiet)
        }
    }

    // fill flow: opened on demand, then lists the candidates for this gap
    if (!readOnly && canAct) {
        // Until fillOpened reads true, only the fill-shift button is shown; tapping it sets the
        // flag, and the candidate section replaces the button on the next composition.
        if (!isFillOpened(fillOpened)) {
            Spacer(Modifier.height(T.s5))
            TonalButton(
                onClick = remember { { setFillOpened(fillOpened, true) } },
            ) {
                Icon(NIcons.people, null, Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.fillShift), style = TypeScale.label)
            }
        } else {
            Spacer(Modifier.height(T.s4))
            HairLine()
            Spacer(Modifier.height(T.s4))
            Text(strings.get(K.candidates), style = TypeScale.label, color = Ink.primary)
            // while an offer is waiting, the candidate buttons stay disabled
            if (isWaiting(waiting)) {
                Spacer(Modifier.height(T.s2))
                // This note explains why the candidate buttons below are disabled, since their
                // enabled check also tests isWaiting.
                Text(strings.get(K.offerAlreadyWaiting), style = TypeScale.caption, color = Ink.secondary)
            }
            Spacer(Modifier.height(T.s5))
            // The load is keyed by gap.key and also receives the current retry count. Its lambda
            // calls loadCandidates with this card's coverage, filter and gap.
            val candidates = rememberLoad(
                strings,
                currentRetry(retryCount),
                keys = arrayOf(gap.key),
                loader = { loadCandidates(coverage, filter, gap) },
            )
            // Loading shows a two-row skeleton with a row height of 84. Failed shows a retry
            // action that raises the count, for example from 0 to 1, so rememberLoad receives a
            // new count. Ready with an empty list shows the no-candidates text.
            when (val c = candidates) {
                Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 84)
                is Load.Failed -> Failed(c, strings) { setRetry(retryCount, currentRetry(retryCount) + 1) }
                is Load.Ready -> if (c.value.isEmpty()) {
                    Text(strings.get(K.swapNoCandidates), style = TypeScale.body, color = Ink.primary)
                } else {
                    // each candidate's reasons are listed under its own row
                    c.value.forEachIndexed { index, cand ->
                        if (index > 0) {
                            // Separators go only before candidates after the first, so three
                            // candidates get two hairlines and nothing sits above the first row.
                            Spacer(Modifier.height(T.s4))
                            HairLine()
                            Spacer(Modifier.height(T.s4))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Photo receives the candidate's url and name, a 32 dp size, and
                            // coverage::photo as its fourth argument.
                            Photo(
                                url = cand.photoUrl,
                                name = cand.name,
                                size = 32.dp,
                                coverage::photoAddress,
                            )
                            Spacer(Modifier.width(T.s3))
                            Text(cand.name, Modifier.weight(1f), style = TypeScale.label, color = Ink.primary)
                            // Recommended candidates get a check icon and a recommended chip after
                            // their name, in good ink.
                            if (cand.recommended) {
                                Icon(NIcons.check, null, Modifier.size(14.dp), tint = Ink.good)
                                Spacer(Modifier.width(T.s1))
                                StatusChip(strings.get(K.recommended), Ink.good)
                            }
                        }
                        Spacer(Modifier.height(T.s3))
                        cand.reasons.forEach { ReasonRow(it) }
                        Spacer(Modifier.height(T.s4))
                        // offered is true when the candidate's employeeId is already in
                        // selectedIds. For example, with selectedIds = {"e1"}, the candidate "e1"
                        // is offered and "e2" is not.
                        val offered = cand.employeeId in selectedIdsOf(selectedIds)
                        // The button is enabled only when nothing is busy, no offer is waiting and
                        // this candidate has not been offered. candidateButtonContent draws its
                        // label from the offered flag.
                        Button(
                            onClick = remember(scope, coverage, filter, gap, cand, toaster, onDone) {
                                {
                                    // toggleCandidate receives the busy, waiting and selectedIds
                                    // holders together with the gap and candidate, so any change
                                    // it makes to them shows up in the enabled checks on the next
                                    // composition.
                                    toggleCandidate(scope, busy, waiting, coverage, filter, gap, cand, toaster, onDone, selectedIds)
                                }
                            },
                            enabled = !isBusy(busy) && !isWaiting(waiting) && !offered,
                        ) { GapButtonLabel(strings, offered) }
                    }
                }
            }
            Spacer(Modifier.height(T.s5))
            // Accept-as-gap only opens a confirmation by setting confirmOpen. It is disabled while
            // busy, but unlike the candidate buttons it stays enabled while an offer is waiting.
            TextButton(
                onClick = remember { { setConfirmOpen(confirmOpen, true) } },
                enabled = !isBusy(busy),
                colors = ButtonDefaults.textButtonColors(contentColor = Ink.warn),
            ) {
                Icon(NIcons.warn, null, Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.acceptAsGap), style = TypeScale.label)
            }
        }
    }
}

@Composable
fun RowScope.GapButtonLabel(strings: Strings, sent: Boolean) {
    // When sent is true the label is the short offer-sent text; otherwise it is the send-offer
    // text.
    Text(strings[if (sent) K.offerSentShort else K.sendOffer], style = TypeScale.label)
}

@Composable
fun ReasonRow(r: ExplainReason) {
    // Kinds are matched as exact strings, so any other value falls to the check icon with the good
    // tint; for example "INFO" or "blocking" in lowercase.
    val (icon, tint) = when (r.kind) {
        "BLOCKING" -> NIcons.close to Ink.bad
        "WARNING" -> NIcons.warn to Ink.warn
        else -> NIcons.check to Ink.good
    }
    Row(Modifier.padding(bottom = T.s1), verticalAlignment = Alignment.Top) {
        // The Row aligns its children to the top, so the icon is nudged down 2dp relative to the
        // caption.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Spacer(Modifier.width(T.s2))
        Text(r.text, color = Ink.primary, style = TypeScale.caption)
    }
}
