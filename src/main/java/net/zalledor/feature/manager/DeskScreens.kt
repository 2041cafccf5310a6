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
 *
 * DeskSheetContent is the ward announcement composer's scrolling form (the Composer of
 * DeskScreens.11.kt draws it in its sheet). ManagerAvatar and MemberRow are a shared initials
 * avatar and a tappable team row, which no screen draws yet.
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
import kotlin.coroutines.cancellation.CancellationException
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NField
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.manager.HrFields
import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.ManageView
import net.zalledor.shared.manager.Posting
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import net.zalledor.shared.manager.failureMessage
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Draft
import net.zalledor.shared.manager.Labeled
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.text.input.ImeAction
import net.zalledor.design.NListCard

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

/* Marks the screen busy, runs [block] in [scope], toasts the answer's message if it has one
 * and reloads when the answer is ok. */
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    reload: () -> Unit,
    block: suspend () -> Answer,
) {
    // The flag is set before the coroutine starts, so the caller already sees it busy when this
    // function returns.
    busy.value = true
    scope.launch {
        block().let { r ->
            busy.value = false
            r.toast?.let(toaster::show)
            // An answer that is not ok can still show its toast but never triggers a reload.
            if (r.ok) reload()
        }
    }
}

/**
 * Sheet listing the roles that can be granted for [posting]; the current role is marked and
 * not clickable, any other one is passed to [onPick] by its id.
 */
@Composable
private fun RoleSheet(
    manage: net.zalledor.shared.manager.Manage,
    strings: net.zalledor.shared.l10n.Strings,
    posting: net.zalledor.shared.manager.Posting,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Each retry tap from the failure view increments this counter.
    var retry by remember { mutableIntStateOf(0) }
    NSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
            Text(strings[K.manageChangeRole], style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.S3))
            // retry and posting.ward are passed alongside the loader, so a retry tap or a posting
            // with another ward gives rememberLoad new inputs.
            val load = rememberLoad(strings, retry, posting.ward) { rolesFor(manage, posting) }
            when (load) {
                Load.Loading -> LoadingSkeleton(2, 44)
                is Load.Failed -> Failed(load, strings) { retry += 1 }
                is Load.Ready -> {
                    val roles = load.value
                    if (roles.isEmpty()) {
                        Text(strings[K.noGrantableRoles], style = TypeScale.body, color = Ink.primary)
                    } else {
                        roles.forEach { role ->
                            val current = role.id == posting.roleId
                            ChoiceRow(
                                if (current) NIcons.Check else NIcons.Shield,
                                role.name,
                                current,
                                if (current) null else ({ onPick(role.id) }),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Sheet for picking a ward for [posting]; the picked ward goes to [onPick]. */
@Composable
private fun WardSheet(
    manage: net.zalledor.shared.manager.Manage,
    strings: net.zalledor.shared.l10n.Strings,
    view: net.zalledor.shared.manager.ManageView,
    posting: net.zalledor.shared.manager.Posting,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The state holder itself is kept, not a delegated value, so WardSheetContent reads and bumps
    // the holder remembered here.
    val retry = remember { mutableIntStateOf(0) }
    NSheet(onDismiss) {
        WardSheetContent(strings, posting, manage, view, retry.intValue, { retry.intValue++ }, onPick)
    }
}

/** Move to another ward. Loads the other wards; when there is none, says so. */
@Composable
private fun WardSheetContent(strings: Strings, posting: Posting, manage: Manage,
                             view: ManageView,
                             version: Int, onRetry: () -> Unit, onPick: (String) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
        Text(strings[K.manageTransfer], style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S2))
        Text(strings[K.manageTransferHint], style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S3))
        // The loader lambda is remembered on manage, view and posting, so recomposing hands
        // rememberLoad the same instance. The version and posting id are passed alongside it.
        val wards = rememberLoad(strings, version, posting.id,
            loader = remember(manage, view, posting) { suspend { manage.targets(view, posting) } })
        when (wards) {
            Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 44)
            is Load.Failed -> Failed(wards, strings, onRetry)
            is Load.Ready -> when {
                wards.value.isEmpty() ->
                    Text(strings[K.manageNoOtherWard], style = TypeScale.body, color = Ink.primary)
                else -> wards.value.forEach { w ->
                    val pick = remember(onPick, w) { { onPick(w.id) } }
                    ChoiceRow(NIcons.Building, w.name, false, pick)
                }
            }
        }
    }
}

/** Edits the HR details. Opens pre-filled with what is held; only the fields that changed
 *  are sent on save. */
@Composable
private fun DetailsHrSheet(manage: Manage, strings: Strings, view: ManageView,
                           onDismiss: () -> Unit, onSave: (JsonObject) -> Unit) {
    // The fields as edited, starting from what is held now; the content edits the same holders.
    val fieldsState = remember { mutableStateOf(manage.fields(view)) }
    val pickingState = remember { mutableStateOf(false) }
    var fields by fieldsState
    var picking by pickingState
    // This is recomputed on every recomposition from the current fields. That way the enabled
    // state and the payload sent by Save always match the latest edits.
    val changes = manage.changes(view, fields)
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheet) {
        DetailsHrSheetContent(strings, manage, changes, onSave, fieldsState, pickingState)
    }
    // The picker sits outside NSheet rather than inside its column. Its dismiss callback turns
    // picking off.
    if (picking) {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Picker bounds in epoch milliseconds: January 1 sixty years back up to a year ahead.
        val min = LocalDate(today.year - 60, 1, 1).toEpochDays() * 86_400_000L
        // This adds 365 days, not a calendar year, so a span that includes a leap day ends one day
        // short of the same date next year.
        val max = 86_400_000L * (today.toEpochDays() + 365L)
        // The held date is parsed as an ISO date. If it is null or does not parse, the picker
        // opens on today.
        val seed = fields.joined?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today
        DayPicker(strings, seed, min..max,
            { picking = false },
            { date -> fields = fields.copy(joined = date.toString()) })
    }
}

/** Content of the HR details sheet: English name, employment type and joining date. */
@Composable
private fun DetailsHrSheetContent(
    strings: Strings,
    manage: Manage,
    draft: JsonObject,
    onSave: (JsonObject) -> Unit,
    fieldsState: MutableState<HrFields>,
    dayPickerState: MutableState<Boolean>,
) {
    // Delegating to the passed-in states means every assignment below writes straight into the
    // caller's state objects.
    var fields by fieldsState
    var dayPickerOpen by dayPickerState
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(strings.get(K.manageEditDetails), color = Ink.primary, style = TypeScale.heading)
        Spacer(Modifier.height(T.S4))
        // The English name is always typed left-to-right, whatever the UI direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            OutlinedTextField(
                value = fields.nameEn,
                onValueChange = { fields = fields.copy(nameEn = it) },
                label = { Text(strings.get(K.manageNameEn)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        Spacer(Modifier.height(T.S3))
        Text(strings.get(K.manageEmploymentType), color = Ink.primary, style = TypeScale.label)
        // A row is marked selected when its code equals fields.type, and tapping it replaces only
        // type via copy, so the name and joining date keep their edits.
        manage.types.forEach { t ->
            ChoiceRow(NIcons.Document, t.label, t.code == fields.type) { fields = fields.copy(type = t.code) }
        }
        Spacer(Modifier.height(T.S3))
        // The button only sets the shared flag, because this sheet never opens the picker itself.
        TonalButton({ dayPickerOpen = true }) {
            Icon(NIcons.Date, null, Modifier.size(18.dp))
            Spacer(Modifier.width(T.S2))
            Text(strings.get(K.manageJoiningDate) + " ", style = TypeScale.label)
            LtrText(manage.joinedLabel(fields.joined), TypeScale.label, Ink.accent)
        }
        Spacer(Modifier.height(T.S6))
        // Save is enabled only while the draft has at least one key, and it passes that draft
        // unchanged; the caption below appears exactly when the button is disabled.
        PrimaryButton(strings.get(K.save), false, { onSave(draft) }, enabled = draft.isNotEmpty())
        if (draft.isEmpty()) {
            Spacer(Modifier.height(T.S2))
            Text(
                strings.get(K.manageNothingToSave),
                color = Ink.secondary,
                style = TypeScale.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Sheet for issuing a competency card to [employeeId]. The issue and expiry
 * days are chosen in a [DayPicker]; new card definitions are added through
 * [DefinitionDialog].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalTime::class)
@Composable
private fun CompetencySheet(
    manage: Manage,
    strings: Strings,
    employeeId: String,
    certification: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Incremented each time a new card definition is saved; it reloads the catalogue.
    val refreshKeyState = remember { mutableIntStateOf(0) }
    // Holds the id of the card picked in the form, or the one most recently defined in
    // DefinitionDialog.
    val selectedCodeState = remember { mutableStateOf<String?>(null) }
    // The skill's level, 1 to 5.
    val step = remember { mutableIntStateOf(1) }
    // Both days stay null until they are picked.
    val issuedOnState = remember { mutableStateOf<LocalDate?>(null) }
    val expiresOnState = remember { mutableStateOf<LocalDate?>(null) }
    var issuedOn by issuedOnState
    var expiresOn by expiresOnState
    val noExpiry = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Set by the first save press, so the form's hints show only after it.
    val attempted = remember { mutableStateOf(false) }
    val definitionOpenState = remember { mutableStateOf(false) }
    var definitionOpen by definitionOpenState
    // Which day the picker edits: "issued" for the issue day, anything else for expiry.
    val pickerForState = remember { mutableStateOf<String?>(null) }
    var pickerFor by pickerForState
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Read from the system time zone on every recomposition. It is the default picker day and the
    // latest issue day allowed.
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    // Skipping the partially expanded state makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    NSheet(onDismiss, sheetState) {
        certSheetContent(
            strings, certification, manage, toaster, scope, employeeId, onSaved, refreshKeyState,
            definitionOpenState, saving, selectedCodeState, attempted, pickerForState, issuedOnState,
            noExpiry, expiresOnState, step, note,
        )
    }

    // Copying the delegated state into a local val lets the null check smart-cast it.
    val target = pickerFor
    if (target != null) {
        // The issue day can't lie in the future; the expiry day may.
        val issued = target == "issued"
        // 1900-01-01 is epoch day -25,567, so the lower bound is a negative millisecond value.
        val min = LocalDate(1900, 1, 1).toEpochDays() * 86_400_000L
        // For the issue day the upper bound is today's midnight, so later days can't be selected.
        // For the expiry day the bound is 2200-01-01, and that day is included.
        val max = (if (issued) today else LocalDate(2200, 1, 1)).toEpochDays() * 86_400_000L
        // Opens on the day already stored for the chosen field, or on today. The result is written
        // back only to that field.
        DayPicker(
            strings,
            (if (issued) issuedOn else expiresOn) ?: today,
            min..max,
            { pickerFor = null },
            { if (issued) issuedOn = it else expiresOn = it },
        )
    }

    // Saving closes the dialog and sends the definition; its new id is then picked in the form
    // and refreshKey bumped (defineCompetency).
    if (definitionOpen) {
        DefinitionDialog(strings, manage, { definitionOpen = false }) { code, ar, en, why ->
            definitionOpen = false
            saving.value = true
            scope.launch { defineCompetency(manage, certification, code, ar, en, why, toaster, saving, refreshKeyState, selectedCodeState) }
        }
    }
}

@Composable
private fun DefinitionDialog(
    s: Strings,
    m: Manage,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
) {
    // Field values survive recomposition through remember and start empty each time the dialog
    // enters composition.
    var code by remember { mutableStateOf("") }
    var ar by remember { mutableStateOf("") }
    var en by remember { mutableStateOf("") }
    var why by remember { mutableStateOf("") }
    // Errors stay hidden until the first save press, so an untouched empty form shows no warnings.
    var attempted by remember { mutableStateOf(false) }

    // Hint under a field, shown only after a save attempt when the field is not valid.
    fun bad(ok: Boolean): (@Composable () -> Unit)? =
        if (attempted && !ok) {
            { Text(s[K.competencyRequired]) }
        } else {
            null
        }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                attempted = true
                if (code.isNotBlank() && ar.isNotBlank() && en.isNotBlank() && m.reasonOk(why)) {
                    // This runs only when code, ar and en are not blank (whitespace-only counts as
                    // blank) and why passes reasonOk. Otherwise the dialog stays open and the
                    // failing fields now show errors.
                    onSave(code, ar, en, why)
                }
            }) {
                Text(s[K.actionSave])
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(s[K.actionCancel])
            }
        },
        title = { Text(s[K.competencyAddType], style = TypeScale.heading) },
        text = {
            Column {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text(s[K.competencyCode]) },
                    isError = attempted && code.isBlank(),
                    supportingText = bad(code.isNotBlank()),
                )
                OutlinedTextField(
                    value = ar,
                    onValueChange = { ar = it },
                    label = { Text(s[K.manageNameAr]) },
                    isError = attempted && ar.isBlank(),
                    supportingText = bad(ar.isNotBlank()),
                )
                OutlinedTextField(
                    value = en,
                    onValueChange = { en = it },
                    label = { Text(s[K.manageNameEn]) },
                    isError = attempted && en.isBlank(),
                    supportingText = bad(en.isNotBlank()),
                )
                // The reason field uses the same reasonOk rule as the save button and
                // submitCompetency, so its error state matches what blocks saving.
                OutlinedTextField(
                    value = why,
                    onValueChange = { why = it },
                    label = { Text(s[K.manageReason]) },
                    isError = attempted && !m.reasonOk(why),
                    supportingText = bad(m.reasonOk(why)),
                )
            }
        },
    )
}

/**
 * Shows loading, failure or the form, depending on the catalogue load. While busy is true every
 * control is disabled or ignores input, so the fields cannot change during a save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.certSheetContent(
    strings: Strings,
    primary: Boolean,
    manage: Manage,
    toaster: Toaster,
    scope: CoroutineScope,
    unit: String,
    onDone: () -> Unit,
    registry: MutableIntState,
    addingType: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    type: MutableState<String?>,
    submitAttempted: MutableState<Boolean>,
    dateTarget: MutableState<String?>,
    issued: MutableState<LocalDate?>,
    noExpiry: MutableState<Boolean>,
    expiry: MutableState<LocalDate?>,
    level: MutableIntState,
    reason: MutableState<String>,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(T.s5)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The load is keyed on strings, registry.intValue and primary, so incrementing registry
        // (the retry action on failure) or switching between certificate and skill runs
        // catalogueLoader again.
        val catalogue = rememberLoad(strings, registry.intValue, primary) { loadCatalogue(manage, primary) }
        when (catalogue) {
            Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 48)
            is Load.Failed -> Failed(catalogue, strings) { registry.intValue++ }
            is Load.Ready -> {
                // With an empty catalogue only a message and the add-type button appear; there is
                // no save button, so nothing can be submitted until a type exists.
                if (catalogue.value.isEmpty()) {
                    Text(
                        strings[K.competencyCatalogueEmpty],
                        style = TypeScale.body,
                        color = Ink.primary,
                    )
                    Spacer(Modifier.height(T.s3))
                    // Only sets addingType to true; nothing in this function sets it back.
                    TonalButton({ addingType.value = true }, enabled = !busy.value) {
                        Text(strings[K.competencyAddType], style = TypeScale.label)
                    }
                } else {
                    Text(
                        strings[
                            if (primary) K.competencyVerifyCertificate
                            else K.competencyRecordSkill,
                        ],
                        style = TypeScale.heading,
                        color = Ink.primary,
                    )
                    Spacer(Modifier.height(T.s3))
                    Text(
                        strings[K.competencyVerificationNote],
                        style = TypeScale.body,
                        color = Ink.primary,
                    )
                    Spacer(Modifier.height(T.s3))
                    TonalButton({ addingType.value = true }, enabled = !busy.value) {
                        Text(strings[K.competencyAddType], style = TypeScale.label)
                    }
                    Spacer(Modifier.height(T.s3))
                    Text(
                        strings[if (primary) K.certifications else K.skills],
                        style = TypeScale.label,
                        color = Ink.primary,
                    )
                    // A row is selected when its id equals type.value, and tapping it stores that
                    // id. While busy the click action is null instead of a lambda, so rows cannot
                    // be reselected mid-save.
                    for (item in catalogue.value) {
                        ChoiceRow(
                            icon = NIcons.shield,
                            label = item.name,
                            selected = item.id == type.value,
                            onClick = if (busy.value) null else {
                                { type.value = item.id }
                            },
                        )
                    }
                    // The required hint appears only after a save attempt, so a freshly opened
                    // form shows no errors.
                    if (submitAttempted.value && type.value == null) {
                        Text(
                            strings[K.competencyRequired],
                            style = TypeScale.caption,
                            color = Ink.bad,
                        )
                    }
                    Spacer(Modifier.height(T.s3))

                    // Certificates collect an issue date and an optional expiry; skills collect a
                    // level instead.
                    if (primary) {
                        // Points the date picker at the issue date.
                        TonalButton({ dateTarget.value = "issued" }, enabled = !busy.value) {
                            Text(issued.value?.toString() ?: strings[K.competencyPickDate], style = TypeScale.label)
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy.value) {
                                    // The row and the checkbox write the same state, so tapping
                                    // the label and tapping the box both toggle no-expiry.
                                    noExpiry.value = !noExpiry.value
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = noExpiry.value,
                                onCheckedChange = {
                                    noExpiry.value = it
                                },
                                enabled = !busy.value,
                            )
                            Text(
                                strings[K.competencyNoExpiry],
                                style = TypeScale.body,
                                color = Ink.primary,
                            )
                        }
                        // Hiding the expiry button does not clear a previously chosen expiry;
                        // saveCompetency ignores it instead whenever noExpiry is true.
                        if (!noExpiry.value) {
                            // Points the date picker at the expiry date.
                            TonalButton({ dateTarget.value = "expires" }, enabled = !busy.value) {
                                Text(expiry.value?.toString() ?: strings[K.competencyExpiresOn], style = TypeScale.label)
                            }
                        }
                    } else {
                        Text(
                            strings[K.competencyLevel],
                            style = TypeScale.label,
                            color = Ink.primary,
                        )
                        Spacer(Modifier.height(T.s2))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(T.s2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // FilterChip stays enabled here, so the onClick guard is what blocks
                            // level changes while busy. Levels run 1 through 5, and selection is
                            // the single chip equal to level.intValue.
                            for (lvl in 1..5) {
                                FilterChip(
                                    selected = level.intValue == lvl,
                                    onClick = { if (!busy.value) level.intValue = lvl },
                                    label = {
                                        LtrText(
                                            lvl.toString(),
                                            style = TypeScale.label,
                                            color = Ink.primary,
                                        )
                                    },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(T.s3))
                    // An edit that would exceed 1000 characters is dropped whole, so pasting 1200
                    // characters leaves the earlier text unchanged rather than truncating. The
                    // error state uses manage.reasonOk, but only after a save attempt.
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { if (it.length <= 1000) reason.value = it },
                        label = { Text(strings[K.manageReason]) },
                        enabled = !busy.value,
                        isError = submitAttempted.value && !manage.reasonOk(reason.value),
                        supportingText = if (submitAttempted.value && !manage.reasonOk(reason.value)) {
                            { Text(strings[K.competencyRequired]) }
                        } else {
                            null
                        },
                        maxLines = 4,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(T.s3))
                    // The loading flag mirrors busy; saveCompetency also refuses to run while
                    // busy, so repeated taps cannot start a second save.
                    PrimaryButton(
                        text = strings[K.save],
                        loading = busy.value,
                        {
                            saveCompetency(
                                manage, primary, toaster, strings, scope, submitAttempted, type, reason,
                                issued, expiry, noExpiry, busy, unit, onDone, level,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Validates the form, captures the values, marks the form busy and records the competency in a
 * coroutine. It either calls onDone or shows a toast, then clears busy.
 */
private fun saveCompetency(
    manage: Manage,
    primary: Boolean,
    toaster: Toaster,
    strings: Strings,
    scope: CoroutineScope,
    submitAttempted: MutableState<Boolean>,
    type: MutableState<String?>,
    reason: MutableState<String>,
    issued: MutableState<LocalDate?>,
    expiry: MutableState<LocalDate?>,
    noExpiry: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    unit: String,
    onDone: () -> Unit,
    level: MutableIntState,
) {
    // Set before validation so the required hints become visible even when the save is rejected
    // below.
    submitAttempted.value = true
    val typeId = type.value
    // A missing type, an invalid reason or a save already in progress returns silently; the hints
    // shown via submitAttempted are the only feedback.
    if (typeId == null || !manage.reasonOk(reason.value) || busy.value) return
    val reasonText = reason.value
    // Values are copied out of the states before launching, so edits made later cannot change what
    // is sent.
    val issuedOn = issued.value.takeIf { primary }
    // For a certificate with noExpiry true and an expiry previously picked, expiresOn is null. For
    // a skill, both issuedOn and expiresOn are null whatever the states hold.
    val expiresOn = (if (noExpiry.value) null else expiry.value).takeIf { primary }
    // Only skills send a level: with primary false and level 3, levelOf5 is 3; with primary true
    // it is null.
    val levelValue = level.intValue.takeUnless { primary }
    busy.value = true
    // runCatching turns any exception from recordCompetency other than a cancellation into a toast
    // built by strings.messageFor, and success invokes onDone.
    scope.launch {
        runCatching {
            manage.recordCompetency(
                unit = unit,
                certificate = primary,
                typeId = typeId,
                issued = issuedOn,
                expires = expiresOn,
                levelOf5 = levelValue,
                reason = reasonText,
            )
        }.fold(
            onSuccess = { onDone() },
            onFailure = {
                if (it is CancellationException) throw it
                toaster.show(it.message ?: failureMessage(it, strings))
            },
        )
        // Reached on both success and failure, after onDone or the toast, so the form becomes
        // editable again either way.
        busy.value = false
    }
}

/** Employee management tab: holds the screen's state and renders its body inside [TabPage]. */
@Composable
fun EmployeeManageScreen(m: Manage, s: Strings, id: String, onBack: () -> Unit) {
  // remember keeps each holder across recompositions, so the values survive redraws but start over
  // when the screen leaves composition.
  val busy = remember { mutableStateOf(false) }
  val pendingAction = remember { mutableStateOf<String?>(null) }
  val roleTarget = remember { mutableStateOf<Posting?>(null) }
  val wardTarget = remember { mutableStateOf<Posting?>(null) }
  val detailsOpen = remember { mutableStateOf(false) }
  val competencyVerify = remember { mutableStateOf<Boolean?>(null) }
  // This scope is cancelled when the screen leaves composition, ending any work launched in it.
  val scope = rememberCoroutineScope()
  val toaster = LocalToast.current

  TabPage(s.get(K.manageEmployee), onBack, s) { generation, reload ->
    EmployeeManageTab(
      s,
      id,
      m,
      busy,
      roleTarget,
      wardTarget,
      pendingAction,
      competencyVerify,
      detailsOpen,
      scope,
      toaster,
      generation,
      reload,
    )
  }
}

/**
 * These accessors only unwrap or assign value, so every read and write of a screen state goes
 * through one named function.
 */
private fun readBusy(
  busy: MutableState<Boolean>
): Boolean {
  return (busy).value
}

private fun writeBusy(
  busy: MutableState<Boolean>,
  value: Boolean,
) {
  (busy).value = value
}

private fun readPendingAction(
  pendingAction: MutableState<String?>
): String? {
  return (pendingAction).value
}

private fun readRoleTarget(
  roleTarget: MutableState<Posting?>
): Posting? {
  return (roleTarget).value
}

private fun readWardTarget(
  wardTarget: MutableState<Posting?>
): Posting? {
  return (wardTarget).value
}

private fun readDetailsOpen(
  detailsOpen: MutableState<Boolean>
): Boolean {
  return (detailsOpen).value
}

private fun writeDetailsOpen(
  detailsOpen: MutableState<Boolean>,
  value: Boolean,
) {
  (detailsOpen).value = value
}

private fun readCompetencyVerify(
  competencyVerify: MutableState<Boolean?>
): Boolean? {
  return (competencyVerify).value
}

// MARK: - Employee record

@Composable
internal fun ColumnScope.EmployeeManageTab(
    strings: Strings, employeeId: String, manage: Manage, busy: MutableState<Boolean>,
    roleTarget: MutableState<Posting?>, wardTarget: MutableState<Posting?>,
    pendingAction: MutableState<String?>, competencyVerify: MutableState<Boolean?>,
    detailsOpen: MutableState<Boolean>,
    scope: CoroutineScope, toaster: Toaster, generation: Int, reload: () -> Unit,
) {
    // The loader fetches this employee's view from manage. generation and employeeId are also
    // passed to rememberLoad, and reload is the callback the Failed state and every action receive
    // to refresh.
    val load = rememberLoad(strings, generation, employeeId) { recordRequest(manage, employeeId) }
    // Binding the load to v lets each branch smart-cast it, to pass v to Failed or read v.value.
    when (val v = load) {
        // Four placeholder blocks, each 76 dp tall, stand in for the record while it loads.
        Load.Loading -> LoadingSkeleton(4, rowHeight = 76)
        is Load.Failed -> Failed(v, strings, reload)
        is Load.Ready -> {
            val data = v.value
            // Dimmed while an action is running.
            Column(Modifier.alpha(if (busy.value) 0.5f else 1f)) {
                NCard {
                    Text(data.name, style = TypeScale.title, color = Ink.primary)
                    Spacer(Modifier.height(T.s1))
                    LtrText(data.line, TypeScale.caption, Ink.secondary)
                }

                // Copying closed into a local lets the compiler treat it as non-null for Text.
                // When it is set, the postings, access and edit sections are not drawn, and
                // neither are any dialogs or sheets, because they are all composed only in the
                // else branch.
                val closed = data.closed
                if (closed != null) {
                    // A closed record shows only its reason, with no actions.
                    Spacer(Modifier.height(T.s5))
                    Text(closed, style = TypeScale.body, color = Ink.primary)
                } else {
                    SectionHeader(strings.get(K.managePosting))
                    // With no postings, only this message appears under the header; the forEach
                    // below then draws no cards.
                    if (data.postings.isEmpty()) {
                        Text(strings.get(K.manageNoPosting),
                            style = TypeScale.body, color = Ink.primary)
                    }
                    data.postings.forEach { posting ->
                        NCard(Modifier.padding(bottom = T.s3)) {
                            Text(posting.wardName, style = TypeScale.label, color = Ink.primary)
                            Spacer(Modifier.height(2.dp))
                            Text(posting.roleName,
                                style = TypeScale.caption, color = Ink.secondary)
                            Spacer(Modifier.height(T.s2))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(strings.get(K.manageChargeCapable),
                                    style = TypeScale.body, color = Ink.primary,
                                    modifier = Modifier.weight(1f))
                                // This Switch has no enabled flag, so the busy check inside
                                // onCheckedChange is what stops a second toggle from starting
                                // during an action. checked comes from the loaded posting, so the
                                // switch only shows a new position once a reload brings back the
                                // changed value.
                                Switch(
                                    checked = posting.chargeCapable,
                                    onCheckedChange = { on ->
                                        if (!busy.value) runAction(scope, busy, toaster, reload) {
                                            setChargeRequest(manage, employeeId, posting, on)
                                        }
                                    },
                                )
                            }

                            // Role and ward changes are offered only for a posting with a ward.
                            if (posting.ward != null) {
                                // FlowRow moves the second button onto a new line when both do not
                                // fit the card width.
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s3)) {
                                    // The posting and roleTarget go to openRoleSheet. The
                                    // RoleSheet below is composed whenever roleTarget holds a
                                    // posting.
                                    TonalButton(
                                        onClick = { roleTarget.value = posting },
                                        enabled = !busy.value,
                                    ) {
                                        Icon(NIcons.shield, null, modifier = Modifier.size(18.dp))
                                        Spacer(Modifier.width(T.s2))
                                        Text(strings.get(K.manageChangeRole),
                                            style = TypeScale.label)
                                    }
                                    // Works like the role button above, but through wardTarget,
                                    // which drives the WardSheet below.
                                    TonalButton(
                                        onClick = { wardTarget.value = posting },
                                        enabled = !busy.value,
                                    ) {
                                        Icon(NIcons.building, null, modifier = Modifier.size(18.dp))
                                        Spacer(Modifier.width(T.s2))
                                        Text(strings.get(K.manageTransfer),
                                            style = TypeScale.label)
                                    }
                                }
                            }
                        }
                    }
                    SectionHeader(strings.get(K.manageAccess))
                    // A suspended employee can be reactivated; an active one can be suspended.
                    if (data.suspended) {
                        // Reactivate calls manage straight from the click. The enabled flag is its
                        // only guard against running twice while busy.
                        Button(
                            onClick = {
                                // Reactivates directly, without a confirmation dialog.
                                runAction(scope, busy, toaster, reload) {
                                    manage.reactivate(employeeId)
                                }
                            },
                            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(NIcons.check, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(T.s2))
                            Text(strings.get(K.manageReactivate), style = TypeScale.label)
                        }
                        Spacer(Modifier.height(T.s2))
                        Text(strings.get(K.manageReactivateNote),
                            style = TypeScale.caption, color = Ink.secondary)
                    } else {
                        // Suspend only sets pendingAction to "suspend". The when block below then
                        // shows a ReasonDialog, and manage.suspendWithReason runs only from that
                        // dialog's confirm with the typed reason. Any value other than "suspend"
                        // or "offboard" shows no dialog.
                        TonalButton(
                            onClick = { pendingAction.value = "suspend" },
                            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(NIcons.lock, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(T.s2))
                            Text(strings.get(K.manageSuspend), style = TypeScale.label)
                        }
                    }
                    // Offboarding is offered whether or not the employee is suspended.
                    Spacer(Modifier.height(T.s3))
                    // Offboard follows the same pendingAction path as suspend, with its own body
                    // text from manage.offboardBody. It is styled destructive on the button and in
                    // its dialog.
                    TonalButton(
                        onClick = { pendingAction.value = "offboard" },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(), destructive = true,
                    ) {
                        Icon(NIcons.signOut, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.manageOffboard), style = TypeScale.label)
                    }
                    SectionHeader(strings.get(K.manageEditDetails))
                    // false in competencyVerify opens the CompetencySheet for recording a skill;
                    // the next button sets true for verifying a certificate.
                    TonalButton(
                        onClick = { competencyVerify.value = false },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(NIcons.edit, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.competencyRecordSkill), style = TypeScale.label)
                    }
                    Spacer(Modifier.height(T.s3))
                    TonalButton(
                        onClick = { competencyVerify.value = true },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(NIcons.check, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.competencyVerifyCertificate), style = TypeScale.label)
                    }
                    Spacer(Modifier.height(T.s3))
                    // Setting detailsOpen composes the DetailsHrSheet below. It gets the loaded
                    // data, and its saved changes go to saveEmployeeFields.
                    TonalButton(
                        onClick = { detailsOpen.value = true },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(NIcons.edit, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.manageEditDetails), style = TypeScale.label)
                    }

                    // Suspend and offboard each ask for a reason first.
                    when (pendingAction.value) {
                        "suspend" -> ReasonDialog(
                            strings, strings.get(K.manageSuspend),
                            strings.get(K.manageReason),
                            strings.get(K.manageSuspend),
                            manage.suspendBody(data), destructive = true,
                            onDismiss = { pendingAction.value = null },
                        ) { reason ->
                            runAction(scope, busy, toaster, reload) { suspendEmployee(manage, employeeId, reason) }
                        }
                        "offboard" -> ReasonDialog(
                            strings, strings.get(K.manageOffboard),
                            strings.get(K.manageReason),
                            strings.get(K.manageOffboard),
                            manage.offboardBody(data), destructive = true,
                            onDismiss = { pendingAction.value = null },
                        ) { reason ->
                            runAction(scope, busy, toaster, reload) { offboardEmployee(manage, employeeId, reason) }
                        }
                    }

                    // roleTarget is cleared before runAction, so the sheet closes at once. The let
                    // has already captured target, so changeRole still gets the posting after the
                    // state is null.
                    roleTarget.value?.let { target ->
                        RoleSheet(manage, strings, target,
                            onDismiss = { roleTarget.value = null },
                        ) { chosen ->
                            roleTarget.value = null
                            runAction(scope, busy, toaster, reload) {
                                setEmployeeRole(manage, employeeId, target, chosen)
                            }
                        }
                    }
                    // Same order as the role sheet. WardSheet also receives data, and the ward it
                    // returns goes to transferWard with the captured posting.
                    wardTarget.value?.let { target ->
                        WardSheet(manage, strings, data, target,
                            onDismiss = { wardTarget.value = null },
                        ) { ward ->
                            wardTarget.value = null
                            runAction(scope, busy, toaster, reload) {
                                transferEmployee(manage, employeeId, target, ward)
                            }
                        }
                    }

                    // detailsOpen is set false before the save starts, so the sheet closes while
                    // the busy dimming shows the save is running.
                    if (detailsOpen.value) {
                        DetailsHrSheet(manage, strings, data, onDismiss = { detailsOpen.value = false }) { changes ->
                            detailsOpen.value = false
                            runAction(scope, busy, toaster, reload) {
                                saveEmployeeFields(manage, employeeId, changes)
                            }
                        }
                    }

                    // null keeps the competency sheet closed; true opens it for a certificate.
                    competencyVerify.value?.let { certificate ->
                        CompetencySheet(
                            manage, strings, employeeId, certificate,
                            onDismiss = { competencyVerify.value = null },
                            onSaved = { competencyVerify.value = null; toaster.show(strings[K.manageSaved]); reload() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Extends ColumnScope but lays out its own scrolling Column, so the caller only has to place it
 * inside a column such as a sheet body.
 */
@Composable
internal fun ColumnScope.DeskSheetContent(
    strings: Strings,
    announcements: Announcements,
    centerId: String?,
    center: JsonObject?,
    draftState: MutableState<Draft>,
    sendingState: MutableState<Boolean>,
    searchTextState: MutableState<String>,
    appliedSearchState: MutableState<String>,
    reachLabelState: MutableState<String?>,
    reachState: MutableState<Int?>,
    formErrorState: MutableState<String?>,
    pendingReachState: MutableState<Int?>,
) {
        // The holders that this form writes are bound with var, so an assignment sets
        // MutableState.value in the caller's state and recomposes every reader. The rest are bound
        // with val and stay read-only here.
        var draft by draftState
        val sending by sendingState
        var searchText by searchTextState
        var appliedSearch by appliedSearchState
        val reachLabel by reachLabelState
        val reach by reachState
        val formError by formErrorState
        var pendingReach by pendingReachState
        // verticalScroll comes before the paddings so that the padding scrolls with the content.
        // imePadding comes last so that the keyboard inset is added inside the scrolling area.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s8)
                .imePadding()
        ) {
            // Adds the person to the selected people, or removes them if already selected.
            fun toggle(person: Labeled) {
                // Membership decides the direction. With people {a}, toggling a gives {} and
                // toggling b gives {a, b}, so a code is never added twice.
                draft = draft.copy(
                    people = if (person.code in draft.people) draft.people - person.code
                    else draft.people + person.code
                )
            }
            Text(
                strings.get(K.announcementNew),
                style = TypeScale.title,
                color = Ink.primary
            )
            Spacer(Modifier.height(T.s5))
            // Audience.
            Text(
                strings.get(K.announcementAudience),
                style = TypeScale.label,
                color = Ink.primary
            )
            Spacer(Modifier.height(T.s2))
            // Audience chips compare by code, so exactly one matches draft.audience. Clicks are
            // ignored while sending so the audience cannot change in the middle of a send.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                announcements.audiences().forEach { option ->
                    FilterChip(
                        selected = draft.audience == option.code,
                        onClick = { if (!sending) draft = draft.copy(audience = option.code) },
                        label = { Text(option.label) }
                    )
                }
            }
            // Only the ROLE audience needs a role list. The "roles" key keeps the loaded result
            // across recompositions instead of reloading it every frame.
            if (draft.audience == "ROLE") {
                Spacer(Modifier.height(T.s3))
                val roles =
                    rememberLoad(strings, 0, "roles") { loadLabeledRoles(announcements) }
                // Load has three states. Loading shows a single skeleton bar, Failed shows the
                // error text in place of the chips, and Ready lists one chip per role.
                when (val state = roles) {
                    Load.Loading -> LoadingSkeleton(1, 36)
                    is Load.Failed -> Text(
                        state.text,
                        style = TypeScale.caption,
                        color = Ink.secondary
                    )
                    is Load.Ready -> FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(T.s2)
                    ) {
                        // Each role chip flips its code in draft.roles using the same membership
                        // test as toggle, so several roles can be chosen at once.
                        state.value.forEach { role ->
                            FilterChip(
                                selected = role.code in draft.roles,
                                onClick = {
                                    draft = draft.copy(
                                        roles = if (role.code in draft.roles) draft.roles - role.code
                                        else draft.roles + role.code
                                    )
                                },
                                label = { Text(role.label) }
                            )
                        }
                    }
                }
            }
            // The staff search needs a center to search within, so it is hidden whenever centerId
            // is null, even if this audience is chosen.
            if (draft.audience == "SELECTED_EMPLOYEES" && centerId != null) {
                Spacer(Modifier.height(T.s3))
                // Typing only updates searchText. The list reloads only when the keyboard Search
                // action copies the trimmed text into appliedSearch, so typing "ann " and pressing
                // Search queries "ann".
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text(strings.get(K.searchStaff)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(onSearch = { appliedSearch = searchText.trim() })
                )
                Spacer(Modifier.height(T.s2))
                // The load is keyed on centerId and appliedSearch, so changing either one starts a
                // new load. Edits that have not been submitted never trigger a load.
                val people =
                    rememberLoad(strings, 0, centerId, appliedSearch) {
                        loadPeople(announcements, centerId, appliedSearchState)
                    }
                when (val state = people) {
                    Load.Loading -> LoadingSkeleton(3, 44)
                    is Load.Failed -> Text(
                        state.text,
                        style = TypeScale.caption,
                        color = Ink.secondary
                    )
                    is Load.Ready ->
                        state.value.forEach { person ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { toggle(person) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The row is clickable and the checkbox calls toggle too, so
                                // tapping the name or the box has the same effect.
                                Checkbox(
                                    checked = person.code in draft.people,
                                    onCheckedChange = { toggle(person) }
                                )
                                Text(person.label, style = TypeScale.body, color = Ink.primary)
                            }
                        }
                }
            }
            Spacer(Modifier.height(T.s5))
            // Fields.
            OutlinedTextField(
                value = draft.title,
                onValueChange = {
                    if (it.length <= 200) {
                        // An edit that would push the title past 200 characters is dropped
                        // entirely. For example, a paste that would make 205 characters leaves the
                        // old title unchanged rather than cutting it to 200.
                        draft = draft.copy(title = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending,
                label = { Text(strings.get(K.announcementTitleField)) },
                supportingText = {
                    LtrText(
                        "${draft.title.length}/200",
                        style = TypeScale.caption,
                        color = Ink.quiet
                    )
                }
            )
            Spacer(Modifier.height(T.s3))
            // The message follows the same rule as the title with a 4000 limit. It grows from 3 to
            // 8 visible lines before it scrolls inside the field.
            OutlinedTextField(
                value = draft.message,
                onValueChange = {
                    if (it.length <= 4000) {
                        draft = draft.copy(message = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending,
                label = { Text(strings.get(K.announcementMessageField)) },
                supportingText = {
                    LtrText(
                        "${draft.message.length}/4000",
                        style = TypeScale.caption,
                        color = Ink.quiet
                    )
                },
                minLines = 3,
                maxLines = 8
            )
            Spacer(Modifier.height(T.s3))
            Text(
                strings.get(K.announcementUrgency),
                style = TypeScale.label,
                color = Ink.primary
            )
            Spacer(Modifier.height(T.s2))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                // Urgency chips work like the audience chips: they select by code, and clicks are
                // ignored while sending.
                announcements.urgencies.forEach { option ->
                    FilterChip(
                        selected = draft.urgency == option.code,
                        onClick = { if (!sending) draft = draft.copy(urgency = option.code) },
                        label = { Text(option.label) }
                    )
                }
            }
            Spacer(Modifier.height(T.s5))
            // Reach + send gate.
            if (center != null) {
                // The order matters here. A reach-unavailable label wins, then a skeleton is shown
                // while reach is still null, and otherwise the counted reach line is shown. The
                // else branch runs only after reach was checked to be non-null.
                val reachUnavailable = reachLabel
                when {
                    reachUnavailable != null ->
                        Text(
                            reachUnavailable,
                            style = TypeScale.caption,
                            color = Ink.secondary
                        )
                    reach == null -> LoadingSkeleton(1, 18)
                    else ->
                        Text(
                            announcements.reachLine(reach!!),
                            style = TypeScale.body,
                            color = Ink.primary
                        )
                }
            }
            // A form error, if any, appears in the bad colour between the reach line and the
            // button.
            formError?.let {
                Spacer(Modifier.height(T.s3))
                Text(it, style = TypeScale.caption, color = Ink.bad)
            }
            Spacer(Modifier.height(T.s4))
            // The send button stays disabled while reach is uncounted.
            val gate =
                announcements.blocked(
                    draft,
                    center,
                    reach,
                    reachLabel != null
                )
            // Sending needs both a null gate and a counted reach, which keeps the button disabled
            // while reach is still loading. The click only stores the reach figure in
            // pendingReach; confirming the send and sending it happen elsewhere.
            PrimaryButton(
                strings.get(K.announcementSend),
                loading = sending,
                onClick = { pendingReach = reach },
                enabled = gate == null && reach != null
            )
            // Showing the gate reason under the disabled button tells the user why they cannot
            // send yet.
            if (gate != null) {
                Spacer(Modifier.height(T.s2))
                Text(gate, style = TypeScale.caption, color = Ink.secondary)
            }
        }
}

private val ROLES = listOf("nurse", "charge", "risk_employee", "hse_committee", "hr")

/**
 * Keys are the same role codes listed in ROLES, each mapped to a fixed English label rather than
 * text from Strings.
 */
private val ROLE_LABEL = mapOf(
    "nurse" to "Staff nurse",
    "charge" to "Staff nurse / charge nurse",
    "risk_employee" to "Employee",
    "hse_committee" to "HSE committee",
    "hr" to "HR",
)

@Composable
private fun ManagerAvatar(name: String, modifier: Modifier = Modifier) {
    // Clip is applied before background, so the fill is drawn round; in the other order the indigo
    // would fill the whole 44 dp square.
    Box(
        modifier = modifier.size(44.dp).clip(CircleShape).background(T.indigo),
        contentAlignment = Alignment.Center,
    ) {
        // Initials are the first letters of at most the first two words. Splitting on single
        // spaces leaves empty pieces where spaces repeat, and the filter drops them. For " ana
        // maria lopez" the pieces are ana, maria and lopez, which gives "AM". A blank name gives
        // an empty label inside the plain circle.
        Text(
            text = name.trim().split(" ").filter { it.isNotEmpty() }.take(2)
                .joinToString("") { it.first().uppercase() },
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A tappable team row — avatar, name, and a completeness bar. */
@Composable
private fun MemberRow(strings: Strings, member: TeamMember, onClick: () -> Unit) {
    // The localized template has its "%d" replaced with member.percent, so a template "%d done"
    // with percent 72 reads "72 done". The suspended label is added after a spaced dot only when
    // member.suspended is true.
    NListCard(
        title = member.name,
        subtitle = strings.get(K.managePct).replace("%d", "${member.percent}")
            + if (member.suspended) "  ·  " + strings.get(K.manageSuspended) else "",
        onClick = onClick,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bar takes the same percent as the subtitle and has a fixed 60 dp width, so
                // rows line up.
                Bar(member.percent / 100f, Modifier.width(60.dp))
                Spacer(Modifier.width(T.s3))
                // The chevron has a null contentDescription, so accessibility services skip it;
                // the title carries the row's meaning.
                Icon(NIcons.chevron, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        },
        leading = { ManagerAvatar(member.name) },
    )
}
