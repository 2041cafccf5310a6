/*
 * The head's roster hub (the head nurse's schedule tab), with a toggle between a create part and
 * an approved part. The local state picks the part to show and drives pull-to-refresh. If the
 * roster has no department, the screen shows a locked empty state instead. Otherwise, a pull bumps
 * a counter that is passed to whichever part is shown.
 *
 * The file holds the hub's parts: the create part (the next roster's gate, the readiness check
 * with its sheet, the create action), the fixed rules (shifts and their times, coverage, who
 * leads and in what order, the ward rules, public holidays) with their sheets, the rules for this
 * roster only, and the approved rosters as tiles with their actions (fair share figures, share
 * and PDF, the duty rota, editing the ward roster, versions, withdrawal).
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.Segmented
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.design.pageScroll
import net.zalledor.feature.schedule.ShareSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Cause
import net.zalledor.shared.manager.CheckView
import net.zalledor.shared.manager.FiguresView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.HolidaysAnswer
import net.zalledor.shared.manager.LeadsView
import net.zalledor.shared.manager.NextRoster
import net.zalledor.shared.manager.RankRow
import net.zalledor.shared.manager.RosterSetup
import net.zalledor.shared.manager.RosterTile
import net.zalledor.shared.manager.RuleRow
import net.zalledor.shared.manager.VariableView
import net.zalledor.shared.manager.WardRules
import net.zalledor.shared.manager.WardShift
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.Sharing

// Screen entry point: its state, the NScreen scaffold and the padded pull-to-refresh
// content that switches between the create and approved parts.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeadRosterScreen(
    roster: HeadRoster,
    s: Strings,
    sharing: Sharing,
    pdf: RosterPdf,
    part: String?,
    onBack: (() -> Unit)?,
    open: (String) -> Unit,
) {
    val dept = roster.dept
    // Any part other than "create", including null, starts in approved mode; keying on part resets
    // the choice when the requested part changes.
    var approvedMode by remember(part) { mutableStateOf(part != "create") }
    // Only ever increases, so each pull gives the parts a new value.
    var refreshTick by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }

    NScreen(s.get(K.navSchedule), onBack, s.get(K.back)) { p ->
        // Without a department the roster is not accessible.
        if (dept == null) {
            Column(Modifier.padding(p)) { EmptyState(s.get(K.forbiddenTitle), s.get(K.forbiddenBody), icon = NIcons.Lock) }
            return@NScreen
        }
        // A pull sets the indicator and bumps the tick in one step.
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = { refreshing = true; refreshTick++ }, modifier = Modifier.padding(p)) {
        // Clears the indicator once the new tick is composed, so the spinner does not wait for any
        // loading in the parts.
        LaunchedEffect(refreshTick) { refreshing = false }
        Column(Modifier.fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
            Segmented(listOf(false to s.get(K.generateSchedule), true to s.get(K.rosterHubApproved)), approvedMode, { approvedMode = it })
            if (approvedMode) {
                // The trailing callback switches the screen back to the create part.
                ApprovedPart(roster, s, dept, sharing, pdf, refreshTick, open) { approvedMode = false }
            } else {
                CreatePart(roster, s, dept, refreshTick, open)
            }
        }
        }
    }
}

/** The create part: the next roster's setup, loaded, with the generate block and the rules. */
@Composable
private fun CreatePart(roster: HeadRoster, s: Strings, dept: String, outer: Int, open: (String) -> Unit) {
    var retry by remember { mutableIntStateOf(0) }
    when (val setup = rememberLoad(s, retry + outer, dept) { roster.setup(dept) }) {
        Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 96)
        is Load.Failed -> Failed(setup, s) { retry++ }
        is Load.Ready -> {
            GenerateBlock(roster, s, dept, setup.value, open)
            FixedRules(roster, s, dept, setup.value, outer, open) { retry++ }
            VariableRules(roster, s, dept, outer, open)
        }
    }
}

/*
 * Renders the fixed-rules section of the roster hub: a header with an add action, a list of rule
 * cards, and the sheets those cards open. Local state records which sheet is open. The card
 * callbacks handed to fixedRulesContent set that state, and each sheet clears its own flag on
 * dismiss. Rules come from rememberLoad keyed on reload plus version and the department. Holidays
 * are cached per department and shared between the cards and the Holidays sheet.
 */
/* === The fixed-rules section of the roster hub, with its sheets === */
@Composable
private fun FixedRules(
    roster: HeadRoster, strings: Strings, dept: String, setup: RosterSetup, version: Int,
    onNavigate: (String) -> Unit, onRefresh: () -> Unit,
) {
    // The selected ward shift, opened in its own sheet.
    val shiftState = remember { mutableStateOf<WardShift?>(null) }
    var shift by shiftState

    // Whether the Leads and Holidays sheets are open.
    val showLeadsState = remember { mutableStateOf(false) }
    var showLeads by showLeadsState
    val showHolidaysState = remember { mutableStateOf(false) }
    var showHolidays by showHolidaysState

    // The rule whose editor sheet is open; `reload` is bumped on save to refetch the rules.
    val selectedRuleState = remember { mutableStateOf<String?>(null) }
    var selectedRule by selectedRuleState
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState

    // ---- Fixed rules
    // The policy view grant gates the add action and the holidays read, and is passed on
    // to the cards.
    val canRules = roster.can("policy.view")
    // A sheet save (`reload`) or a new `version` refetches the keyed load.
    val refresh = reload + version
    // The sum changes whenever either part changes. For example, with version 3, a save that moves
    // reload from 0 to 1 moves the key from 3 to 4, and the load runs again.
    val rulesLoad = rememberLoad(strings, refresh, dept) {
        roster.rules.bullets(dept)
    }
    // The department's holidays, read once per department.
    val holidaysState = remember(dept) { mutableStateOf<List<String>?>(null) }
    var holidays by holidaysState
    // Both values reset to null and false when dept changes. holidaysRead turns true on a
    // successful read, or when a card reports through its callback.
    val holidaysReadState = remember(dept) { mutableStateOf(false) }
    var holidaysRead by holidaysReadState
    // Read only when policies may be viewed; a failed read leaves the list unset.
    LaunchedEffect(version, dept) {
        // The grant is checked inside the effect, which is keyed only on version and dept, so a
        // change in canRules alone does not rerun the read.
        if (!canRules) return@LaunchedEffect
        // On failure neither holidays nor holidaysRead changes, so the value from an earlier read
        // stays.
        runCatching { roster.holidays(dept) }
            .onSuccess { holidays = it; holidaysRead = true }
    }

    // ---- Section header and the add action.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the free width and pushes the add button to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            SectionHeader(strings.get(K.rosterHubFixed))
        }
        // The add action opens the rules route; it is shown only with the policy view grant.
        if (canRules)
            TextButton(
                onClick = { onNavigate("/m/roster/rules") },
                modifier = Modifier.padding(top = T.s4),
            ) {
                // A null content description leaves the icon out of accessibility, and the
                // button's text carries the label.
                Icon(NIcons.add, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s1))
                Text(strings.get(K.temporaryAdd), style = TypeScale.label)
            }
    }

    // ---- The fixed-rule cards.
    BulletCard {
        // The holders are positional, so their order must match fixedRulesContent's parameter
        // list.
        fixedRulesContent(setup, roster, onNavigate, rulesLoad, strings, canRules,
            shiftState, showLeadsState, reloadState, selectedRuleState,
            holidaysReadState, showHolidaysState, holidaysState)
    }

    // The selected rule's editor: the nurse-rules sheet where the rule has its own sheet,
    // else the policy editor; a save refetches the keyed load.
    selectedRule?.let { rule ->
        if (WardRules.ownSheet(rule)) {
            // Only one of the two editors is shown at a time, chosen by WardRules.ownSheet for the
            // rule.
            val nurseEditor = roster.nurseRules(rule, dept)
            NurseRulesSheet(nurseEditor, strings, { selectedRule = null }, { reload++ })
        } else {
            val editor = roster.rules.editor(rule, dept)
            PolicyEditorSheet(editor, strings, { selectedRule = null }, { reload++ })
        }
    }

    // The selected shift's sheet.
    shift?.let { sh ->
        ShiftSheet(roster, strings, dept, sh, { shift = null }) { onRefresh() }
    }

    // The Leads sheet.
    if (showLeads) {
        // onRefresh is passed straight through, where ShiftSheet receives it wrapped in a trailing
        // lambda.
        LeadsSheet(roster, strings, dept, { showLeads = false }, onRefresh)
    }

    // The Holidays sheet.
    if (showHolidays) {
        // Null holidays, meaning no successful read yet, show as an empty list.
        val holidayList = holidays.orEmpty()
        val importedFrom = roster.holidaysFrom(setup)
        // Managing holidays needs policy.manage, a separate grant from the policy.view that gates
        // reading them.
        val canManage = roster.can("policy.manage")
        // onSave replaces the local holidays cache, so the cards see the new list without a
        // refetch.
        HolidaysSheet(roster, strings, dept, holidayList, importedFrom, canManage, { showHolidays = false }) { holidays = it }
    }
}

/*
 * Renders a head roster's fixed rules as a run of bullets, in this order: one per shift, then
 * coverage for each shift or a single "none" line, then the lead-attribute line, then rule rows
 * from a load result, and last an optional extra line. Taps never act in place. Each one only
 * writes to a state holder the caller passed in, or calls onNavigate, so the caller decides what
 * follows. A bullet gets a null handler when the setup flag or roster.can rules the action out.
 */
/** The setup the whole board is built from: shifts, coverage, lead attributes, rules. */
@Composable
private fun fixedRulesContent(
    setup: RosterSetup,
    roster: HeadRoster,
    onNavigate: (String) -> Unit,
    load: Load<List<RuleRow>>,
    strings: Strings,
    extraEnabled: Boolean,
    shiftState: MutableState<WardShift?>,
    attributesOpen: MutableState<Boolean>,
    retryCount: MutableIntState,
    ruleCode: MutableState<String?>,
    extraShown: MutableState<Boolean>,
    dismissed: MutableState<Boolean>,
    extraState: MutableState<List<String>?>,
) {
    for (shift in setup.shifts) {
        // The handler is remembered and keyed by shift, so each bullet keeps the same lambda
        // across recompositions. With editShifts false, every shift bullet gets null instead.
        Bullet(if (setup.editShifts) remember(shift) { { shiftState.value = shift } } else null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShiftChip(shift.code)
                Spacer(Modifier.width(T.s3))
                Text(shift.label, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.width(T.s2))
                LtrText(shift.time, TypeScale.caption, Ink.quiet)
            }
        }
    }

    // Every coverage bullet, or the single "none" bullet, shares this one handler, so they all
    // lead to the same route.
    val openStaffing: (() -> Unit)? =
        if (roster.can("staffing_requirement.view")) remember(onNavigate) { { onNavigate("/m/staffing") } } else null
    if (setup.coverageSet) {
        for (shift in setup.shifts) {
            Bullet(openStaffing) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ShiftChip(shift.code)
                    Spacer(Modifier.width(T.s3))
                    Text(shift.coverage, color = Ink.secondary, style = TypeScale.caption)
                }
            }
        }
    } else {
        Bullet(openStaffing) {
            Text(strings.get(K.rosterCoverageNone), color = Ink.primary, style = TypeScale.body)
        }
    }

    val openAttributes: (() -> Unit)? =
        if (roster.can("employee.roster_attributes")) remember { { attributesOpen.value = true } } else null
    Bullet(openAttributes) {
        Text(roster.canLeadLine(setup), color = Ink.primary, style = TypeScale.label)
    }

    // While loading, a two-row skeleton stands in for the rules. On failure, the retry handler
    // only increments retryCount, and the caller can watch that counter to reload.
    when (load) {
        Load.Loading -> LoadingSkeleton(2, 40)
        is Load.Failed -> Failed(load, strings, remember { { retryCount.intValue = retryCount.intValue + 1 } })
        is Load.Ready -> for (row in load.value) {
            // Only editable rows get a handler, and tapping one stores its code in ruleCode for
            // the caller.
            Bullet(if (row.editable) remember(row) { { ruleCode.value = row.code } } else null) {
                Column {
                    Text(row.name, color = Ink.primary, style = TypeScale.label)
                    // The caption is skipped when the line is empty, so no blank text row is
                    // drawn.
                    if (row.line.isNotEmpty()) {
                        Text(row.line, color = Ink.quiet, style = TypeScale.caption)
                    }
                }
            }
        }
    }

    // The extra bullet needs both the flag and extraShown. Tapping it sets dismissed, not
    // extraShown, so hiding it is left to the caller.
    if (extraEnabled && extraShown.value) {
        Bullet(remember { { dismissed.value = true } }) {
            Text(roster.holidaysBullet(extraState.value.orEmpty()), color = Ink.primary, style = TypeScale.label)
        }
    }
}

/*
 * Renders parts of a ward head's roster screen. Small helpers apply a picked shift and show the
 * current holidays as one formatted bullet label. The variable-rules section loads the
 * department's variable roster, draws a header row with an add button, and then shows a skeleton,
 * a failure view with retry, or two bullet cards built from the loaded view.
 */
/**
 * Passes the same values to fixedRulesSetShift, with the state first and the shift second.
 */
private fun fixedRulesPickShift(shift: WardShift, state: MutableState<WardShift>) {
    fixedRulesSetShift(state, shift)
}

private fun fixedRulesSetShift(state: MutableState<WardShift>, shift: WardShift) {
    state.value = shift
}

private fun fixedRulesHolidays(state: MutableState<List<String>>): List<String> = state.value

@Composable
private fun fixedRulesHolidayText(roster: HeadRoster, state: MutableState<List<String>>) {
    // Reads the holiday list through fixedRulesHolidays and lets the roster turn it into a single
    // bullet string.
    val bullet = roster.holidaysBullet(fixedRulesHolidays(state))
    Text(
        text = bullet,
        style = TypeScale.label,
        color = Ink.primary,
    )
}

// ======================================================================
// ---- Variable rules ----------------------------------------------------
// ======================================================================

@Composable
private fun VariableRules(roster: HeadRoster, strings: Strings, department: String, outer: Int, open: (String) -> Unit) {
    // Increased only by the failure view's retry callback, which changes the load key.
    var retry by remember { mutableIntStateOf(0) }
    // The load is keyed on the local retry count plus the caller's counter, so either one reloads it.
    val state = rememberLoad(strings, retry + outer, department) { roster.variable(department) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the header fill the free width, which pushes the add button to the
        // row's end.
        Column(Modifier.weight(1f)) {
            SectionHeader(strings.get(K.rosterHubVariable))
        }
        // The add button shows only once the view has loaded and the temporary route is openable.
        if (state is Load.Ready) {
            // When openable returns null for the temporary route, no add button is shown.
            HeadRoster.openable("/m/roster/temporary")?.let { route ->
                TextButton(
                    onClick = { open("$route?add=1") },
                    modifier = Modifier.padding(top = T.S4),
                ) {
                    // The text label beside the icon names the action, so the icon has no
                    // description of its own.
                    Icon(NIcons.add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(T.S1))
                    Text(strings.get(K.temporaryAdd), style = TypeScale.label)
                }
            }
        }
    }

    // Binding the state to s lets each branch use the smart-cast type.
    when (val s = state) {
        // Two 64 dp placeholder rows stand in for the cards while loading.
        Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 64)
        is Load.Failed -> Failed(s, strings) { retry += 1 }
        is Load.Ready -> {
            val view = s.value
            BulletCard {
                VariableRules(
                    view,
                    open,
                    strings,
                )
            }

            SectionHeader(strings.get(K.rosterHubLeavesTitle))
            // The second card uses the same loaded view under the leaves heading.
            BulletCard { VariableRules(view, strings) }
        }
    }
}

/*
 * Renders a VariableView as a column of bullets: each rule first, then an optional pending entry,
 * then an empty-state notice. Taps never navigate here; they hand a route string to the caller's
 * onOpen.
 */
// Draws the variable rules list: one bullet per rule with its chips and text,
// then the pending rule and the empty-state notice.
@Composable
private fun VariableRules(view: VariableView, onOpen: (String) -> Unit, strings: Strings) {
    view.items.forEach { item ->
        Bullet(onClick = item.route?.let { route -> { onOpen(route) } }) {
            Column {
                Text(item.name, style = TypeScale.label, color = Ink.primary)
                Spacer(Modifier.height(T.s1))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusChip(item.kindText)
                    // The spacer sits inside the null check, so a rule without a shift code leaves
                    // no trailing gap after its status chip.
                    item.shiftCode?.let {
                        Spacer(Modifier.width(T.s2))
                        ShiftChip(it)
                    }
                }
                Spacer(Modifier.height(T.s1))
                // The rule line is always laid out left to right.
                LtrText(item.line, style = TypeScale.caption, color = Ink.quiet)
            }
        }
    }
    view.pending?.let { pending ->
        Bullet(onClick = view.pendingRoute?.let { route -> { onOpen(route) } }) {
            Text(pending, style = TypeScale.label, color = Ink.warn)
        }
    }
    // The empty flag is read from the view rather than derived from items here, so the notice
    // follows whatever the view reports.
    if (view.empty) {
        Bullet(onClick = null) {
            Text(strings.get(K.temporaryEmptyTitle), style = TypeScale.body, color = Ink.quiet)
        }
    }
}

/*
 * Renders the leave entries of a VariableView as a column of bullets, each with a title, a range
 * and a status chip, and falls back to a localized placeholder line when there are no entries.
 */
// Lists the leave bullets of the view, or an empty-state line when there are none.
@Composable
private fun VariableRules(view: VariableView, strings: Strings) {
    // Bullets keep the order of view.leaves.
    view.leaves.forEach { leave ->
        Bullet(null) {
            Column {
                Text(leave.title, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.height(T.s1))
                LtrText(leave.range, TypeScale.caption, Ink.secondary)
                Spacer(Modifier.height(T.s1))
                // The chip is Ink.good when leave.approved is true and Ink.warn otherwise.
                StatusChip(leave.chip, if (leave.approved) Ink.good else Ink.warn)
            }
        }
    }
    // This runs after the loop, so an empty list shows only this placeholder, and any entry at all
    // hides it.
    if (view.leaves.isEmpty()) {
        Bullet(null) {
            Text(strings.get(K.rosterHubLeavesNone), color = Ink.quiet, style = TypeScale.body)
        }
    }
}

/*
 * Renders the manager's roster-generation block: a card for the current roster gate, a button that
 * opens the clash and understaffing check, the create-roster action, and an optional ward-setup
 * link. The create button stays disabled until roster.ready(setup) is true. That readiness is read
 * again each time the check sheet is dismissed, and again whenever setup.fingerprint changes.
 * Every route is passed to the navigate callback as a plain string.
 */
// ── Generate ──────────────────────────────────────────────────────────────

/** The Generate block. */
@Composable
private fun GenerateBlock(roster: HeadRoster, strings: Strings, dept: String, setup: RosterSetup, navigate: (String) -> Unit) {
    // Set only by the check button and cleared only by the sheet's onDismiss; while true,
    // CheckSheet is composed at the end of the block.
    var auditOpen by remember { mutableStateOf(false) }
    // Keyed on setup.fingerprint, so a changed setup drops the earlier acknowledgement and starts
    // again from roster.ready(setup); with an unchanged fingerprint the value survives
    // recomposition.
    var auditAcknowledged by remember(setup.fingerprint) { mutableStateOf(roster.ready(setup)) }

    // The gate the branch created — a present built schedule opens; a reserved no-built
    // gate resumes the generation workspace; a fresh affordance renders no card.
    val next = setup.next
    SectionHeader(strings.get(K.createRoster))
    // Either flag shows the card, and neither shows nothing. A built gate routes to its schedule
    // by scheduleId, for example "/m/schedule/42", while a planning-only gate goes back to
    // "/m/generate".
    if (next.built || next.planning) {
        NCard(startRule = Ink.accent, onClick = { navigate(if (next.built) "/m/schedule/${next.scheduleId}" else "/m/generate") }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(40.dp).clip(T.Shapes.md).background(T.Accent.tint), contentAlignment = Alignment.Center) {
                    Icon(NIcons.schedule, contentDescription = null, tint = T.Accent.ink, modifier = Modifier.size(20.dp))
                }
                Column(Modifier.weight(1f)) {
                    // A null displayLabel is shown as a dash, so the card keeps its height.
                    Text(next.displayLabel ?: "—", style = TypeScale.blockTitle, color = Ink.primary)
                    Text(strings.get(K.rosterGateOpen), style = TypeScale.caption, color = Ink.quiet)
                }
                Icon(NIcons.chevron, contentDescription = null, tint = Ink.ghost)
            }
        }
        Spacer(Modifier.height(T.s3))
    }

    // "Check clash & understaffing" — an icon button.
    TonalButton(onClick = { auditOpen = true }, modifier = Modifier.fillMaxWidth().height(T.hPrimary)) {
        Icon(NIcons.warning, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(strings.get(K.auditClash), style = TypeScale.button)
    }

    Spacer(Modifier.height(T.s3))
    // Enabled follows auditAcknowledged, so the generate route is reachable from here only once
    // the roster reads as ready.
    PrimaryButton(strings.get(K.createRoster), false, onClick = { navigate("/m/generate") }, enabled = auditAcknowledged)
    // The caption appears only while the button is disabled, telling the user why it is inactive.
    if (!auditAcknowledged) {
        Spacer(Modifier.height(T.s2))
        Text(strings.get(K.createRosterDisabled), style = TypeScale.caption, color = Ink.quiet, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
    // The setup link below is drawn only when HeadRoster.openable returns a non-null route, and it
    // navigates to that returned route rather than the literal.
    Spacer(Modifier.height(T.s4))
    // The ward-setup route the hub owns — divided from the generate action.
    HeadRoster.openable("/m/roster/setup")?.let { setupRoute ->
        TextButton(onClick = { navigate(setupRoute) }, modifier = Modifier.fillMaxWidth()) {
            Icon(NIcons.settings, contentDescription = null, modifier = Modifier.size(18.dp), tint = Ink.quiet)
            Spacer(Modifier.width(T.s2))
            Text(strings.get(K.rosterHubWardSetup), style = TypeScale.label, color = Ink.quiet)
        }
    }
    Spacer(Modifier.height(T.s6))

    // Dismissal re-reads roster.ready(setup) before closing. If the check left the roster not
    // ready, the create button stays disabled.
    if (auditOpen) CheckSheet(roster = roster, s = strings, dept = dept, setup = setup, onDismiss = { auditAcknowledged = roster.ready(setup); auditOpen = false }, open = navigate)
}

/*
 * Builds pieces of the head roster hub. The next-roster card shows a title that depends on whether
 * the roster is built, then its date range, a status chip and, for built rosters only, a hint,
 * with an arrow icon on the right. A one-line label names the check action. A plain handler sets
 * two Compose state flags, so readers of those states recompose when it runs.
 */
@Composable
private fun ColumnScope.generateBlockLambda7(
    strings: Strings,
    roster: NextRoster,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this column all width left after the 16.dp icon, which keeps the icon
        // pinned to the row's end.
        Column(Modifier.weight(1f)) {
            // A built roster shows the preview title and an unbuilt one the continue title.
            Text(
                text = if (roster.built) {
                    strings.get(K.rosterHubPreview)
                } else {
                    strings.get(K.rosterHubContinue)
                },
                style = TypeScale.label,
                color = Ink.primary,
            )
            Spacer(Modifier.height(T.s1))
            LtrText(
                text = roster.range,
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            Spacer(Modifier.height(T.s2))
            StatusChip(label = roster.stateLabel)
            // The hint and its spacer are added only when built is true, so an unbuilt card is
            // shorter.
            if (roster.built) {
                Spacer(Modifier.height(T.s2))
                Text(
                    text = strings.get(K.rosterHubPreviewHint),
                    style = TypeScale.caption,
                    color = Ink.quiet,
                )
            }
        }
        // A null content description leaves the icon out of accessibility output; the title text
        // carries the meaning.
        Icon(
            imageVector = NIcons.Next,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Ink.quiet,
        )
    }
}

@Composable
private fun RowScope.generateBlockLambda9(
    strings: Strings,
) {
    // The RowScope receiver means this is called inside a Row, though no row modifiers are used.
    Text(strings.get(K.rosterCheck), style = TypeScale.label)
}

// Clears the first flag and stores whether the roster is ready for the given setup.
private fun generateBlockLambda12_0(
    current: HeadRoster,
    staff: RosterSetup,
    namesError: MutableState<Boolean>,
    datesError: MutableState<Boolean>,
) {
    // The names flag is cleared before ready is called, so it ends false even if that call throws.
    namesError.value = false
    datesError.value = current.ready(staff)
}

/*
 * Shows a department's roster check in a bottom sheet and runs the head's drop or honour answers
 * against it. A load keyed on a tick and the setup fingerprint supplies the check, while a view
 * returned by an answer can stand in for it until the next load arrives. Confirmation and reason
 * dialogs hold the chosen files in state, call the roster in a coroutine, and then bump the tick
 * so the check runs again.
 */
/**
 * The roster check for one department: loads the check against the current setup and lets the head
 * drop the files behind a cause or honour them with a written reason.
 */
@Composable
public fun CheckSheet(
    roster: HeadRoster,
    s: Strings,
    dept: String,
    setup: RosterSetup,
    onDismiss: () -> Unit,
    open: (String) -> Unit,
) {
    // Bumped to run the check again.
    val reach = remember { mutableIntStateOf(0) }
    var reachTick by reach
    // The block is remembered on roster, dept and setup, so a new lambda is only built when one of
    // those changes, while reachTick and the fingerprint are passed as separate inputs.
    val loaded = rememberLoad(
        s,
        reachTick,
        setup.fingerprint,
        loader = remember(roster, dept, setup) { suspend { roster.check(dept, setup) } },
    )
    // A view returned by an answer; it stands until the next load arrives.
    var settled by remember { mutableStateOf<CheckView?>(null) }
    // A new load result clears any settled view, so an answer's view is shown only until the check
    // has been fetched again.
    LaunchedEffect(loaded) { settled = null }
    // A settled view takes precedence over the load, being wrapped as Ready.
    val shown = settled?.let { Load.Ready(it) } ?: loaded

    // While a drop or honour call is running, this disables the cause actions.
    var busy by remember { mutableStateOf(false) }
    // Files waiting for the drop confirmation, and files waiting for an honour reason.
    var toDrop by remember { mutableStateOf<List<String>?>(null) }
    var toHonour by remember { mutableStateOf<List<String>?>(null) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // The files for each cause are resolved when the actions are composed, so a click records the
    // list as it was at that point; a cause that names no requests has no answers.
    val causeActions: @Composable (Cause) -> Unit = { cause ->
        val files = roster.filesOf(cause)
        if (files.isNotEmpty()) CauseActions(
            onDrop = { toDrop = files },
            enabled = !busy,
            s = s,
            onHonour = { toHonour = files },
        )
    }

    toDrop?.let { files ->
        ConfirmDialog(
            s[K.rosterCheckDropTitle],
            s[K.rosterCheckDropBody],
            s[K.rosterCheckDropItem],
            s[K.cancel],
            true,
            {
                val picked = files
                // Clearing toDrop closes the dialog before the call starts, and setting busy
                // blocks further answers.
                toDrop = null
                busy = true
                scope.launch {
                    roster.drop(dept, setup, picked)
                        .onSuccess { view ->
                            if (view == null) {
                                // A null view closes the sheet and opens the department instead of
                                // showing another check.
                                onDismiss()
                                open(dept)
                            } else {
                                settled = view
                            }
                        }
                        .onFailure { toast.show(it.message.orEmpty()) }
                    // The tick bumps after success or failure alike, so the check always reloads,
                    // and that reload then clears settled.
                    reachTick++
                    busy = false
                }
            },
            { toDrop = null },
        )
    }

    toHonour?.let { files ->
        ReasonDialog(
            s,
            s[K.rosterCheckHonourTitle],
            s[K.temporaryRejectHint],
            s[K.rosterCheckHonourItem],
            s[K.rosterCheckHonourBody],
            false,
            { toHonour = null },
        ) { reason ->
            val picked = files
            // The honour path does not clear toHonour here, unlike the drop path; the dialog is
            // closed only by its dismiss callback.
            busy = true
            scope.launch {
                roster.honour(dept, setup, picked, reason)
                    .onSuccess { view ->
                        if (view == null) {
                            onDismiss()
                            open(dept)
                        } else {
                            settled = view
                        }
                    }
                    .onFailure { toast.show(it.message.orEmpty()) }
                // As with drop, the check reloads whatever the outcome.
                reachTick++
                busy = false
            }
        }
    }

    // Skipping the partial state opens the sheet fully expanded.
    NSheet(
        onDismiss,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // A settled view always shows as Ready; otherwise the load decides between the skeleton,
        // the failure with its retry (which bumps the same tick the answers use) and the causes.
        checkSheetContent(s, shown, reach, open, onDismiss, causeActions)
    }
}

/** A cause's answers for the requests it names: leave them out, or keep them with a reason. */
@Composable
private fun CauseActions(onDrop: () -> Unit, enabled: Boolean, s: Strings, onHonour: () -> Unit) {
    Row(Modifier.padding(top = T.s2), horizontalArrangement = Arrangement.spacedBy(T.s2)) {
        TonalButton(onClick = onDrop, enabled = enabled) { Text(s[K.rosterCheckDropItem], style = TypeScale.label) }
        TextButton(onClick = onHonour, enabled = enabled) { Text(s[K.rosterCheckHonourItem], style = TypeScale.label) }
    }
}

/*
 * Renders the roster check sheet and opens the sheet for editing a shift. checkSheetContent
 * switches on a Load of the check: loading shows a skeleton, failure offers a retry, and ready
 * shows either a ready state or the blocking causes, followed by notes. Each cause becomes a card
 * through CauseCard, with one FixRow per fix. ShiftSheet keeps draft start and end times and a
 * candidate flag in remembered state, then hands them, along with a coroutine scope and the toast
 * host, to shiftSheetContent.
 */
/**
 * Content of the roster check sheet: either the roster is ready, or the blocking causes are listed,
 * followed by any notes. Each cause is shown as a card with its fixes.
 */
@Composable
private fun ColumnScope.checkSheetContent(
  strings: Strings,
  load: Load<CheckView>,
  attempt: MutableIntState,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
  extra: @Composable (Cause) -> Unit,
) {
  // The column scrolls as one body.
  Column(
    Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S8),
  ) {
    Text(strings[K.rosterCheckTitle], style = TypeScale.heading, color = Ink.primary)
    Spacer(Modifier.height(T.S4))
    // Retry only increments attempt, a counter shared with the caller, so any reload must come
    // from code observing that counter.
    when (val l = load) {
      Load.Loading -> net.zalledor.design.LoadingSkeleton(rows = 3, rowHeight = 64)
      is Load.Failed -> Failed(l, strings) { attempt.intValue++ }
      is Load.Ready -> {
        // A check is either ready or blocked; there is no third branch.
        val c = l.value
        if (c.ready) {
          net.zalledor.design.EmptyState(
            title = strings[K.rosterCheckReady],
            body = strings[K.rosterCheckReadyBody],
            icon = NIcons.check,
            calm = true,
          )
        } else {
          Text(strings[K.rosterCheckBlocked], style = TypeScale.label, color = Ink.secondary)
          Spacer(Modifier.height(T.S3))
          // Only blockers receive the warn rule.
          c.blockers.forEach { CauseCard(it, Ink.warn, onOpen, onDismiss, extra) }
        }
        // Notes are checked outside the ready branch, so a ready roster can still list them.
        if (c.notes.isNotEmpty()) {
          Spacer(Modifier.height(T.S4))
          Text(strings[K.rosterCheckNotes], style = TypeScale.label, color = Ink.secondary)
          Spacer(Modifier.height(T.S3))
          // A note that names requests (those still waiting) gets the same answers.
          c.notes.forEach { CauseCard(it, Ink.quiet, onOpen, onDismiss, extra) }
        }
      }
    }
  }
}

/**
 * One cause as a card: its text, the caller's actions for it, and a row per fix.
 */
@Composable
private fun CauseCard(
  cause: Cause,
  rule: androidx.compose.ui.graphics.Color,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
  extra: @Composable (Cause) -> Unit = {},
) {
  // The rule colour is the only visual difference between blocker cards and note cards.
  NCard(Modifier.padding(bottom = T.S3), startRule = rule) {
    Text(cause.text, style = TypeScale.body, color = Ink.primary)
    // Caller-supplied actions for this cause.
    extra(cause)
    Spacer(Modifier.height(T.S2))
    cause.fixes.forEach { g -> FixRow(g, onOpen, onDismiss) }
  }
}

// ---------------------------------------------------------------- shift sheet

/**
 * Bottom sheet for editing the start and end of a shift in place.
 */
@Composable
fun ShiftSheet(
  roster: HeadRoster,
  s: Strings,
  dept: String,
  shift: WardShift,
  onDismiss: () -> Unit,
  saved: () -> Unit,
) {
  // remember has no keys, so these drafts take their values from the first shift shown and are not
  // reset if a different shift is passed later.
  val start = remember { mutableStateOf(shift.start) }
  val end = remember { mutableStateOf(shift.end) }
  val fitCandidates = remember { mutableStateOf(false) }
  val work = androidx.compose.runtime.rememberCoroutineScope()
  val toast = LocalToast.current
  // With skipPartiallyExpanded set to true, the sheet opens fully expanded instead of stopping
  // half open.
  NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
    ShiftSheetContent(s, roster, work, dept, shift, toast, onDismiss, saved, start, end, fitCandidates)
  }
}

/*
 * Renders a sheet for editing one ward shift's start and end clocks and saving them through
 * HeadRoster. The caller owns the three MutableState holders, so the picked clocks and the saving
 * flag outlive recomposition of this content and stay visible to the caller. Every pick recomposes
 * the sheet and recomputes the picker choices, the range and duration text, and the button's
 * enabled state from the current start and end. Save runs setShiftClocks on the supplied scope and
 * then reports a failure or notifies the caller.
 */
// Content of the shift sheet: its clock pickers, the range and duration text, and the save button.
@Composable
private fun ShiftSheetContent(
    strings: Strings,
    roster: HeadRoster,
    scope: CoroutineScope,
    rosterId: String,
    shift: WardShift,
    toaster: Toaster,
    onRosterChanged: () -> Unit,
    onSaved: () -> Unit,
    startState: MutableState<String>,
    endState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // Reads and writes go through the caller's states, so each assignment below triggers
    // recomposition wherever those states are read.
    var start by startState
    var end by endState
    var saving by savingState

    Column(Modifier.padding(horizontal = T.S5).padding(bottom = T.S8)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShiftChip(shift.code)
            Spacer(Modifier.width(T.S3))
            Text(roster.shiftSheetTitle(shift.code), style = TypeScale.heading, color = Ink.primary)
        }
        Spacer(Modifier.height(T.S5))

        // The choices are rebuilt from the current value on every recomposition, so they follow
        // the latest pick.
        ClockPicker(
            label = strings.get(K.shiftStartLabel),
            value = start,
            choices = roster.clockChoices(start),
            text = shiftSheetClockFormatter(roster),
            onPick = { start = it },
        )
        Spacer(Modifier.height(T.S3))
        ClockPicker(
            label = strings.get(K.shiftEndLabel),
            value = end,
            choices = roster.clockChoices(end),
            text = shiftSheetClockFormatter(roster),
            onPick = { end = it },
        )

        Spacer(Modifier.height(T.S4))
        // Range and duration come from the same start and end the pickers show, so they stay in
        // step with every pick.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LtrText(roster.rangeText(start, end), TypeScale.label, Ink.primary)
            Spacer(Modifier.width(T.S3))
            Text(roster.durationText(start, end), style = TypeScale.caption, color = Ink.secondary)
        }
        Spacer(Modifier.height(T.S2))
        Text(strings.get(K.appliesNextRoster), style = TypeScale.caption, color = Ink.quiet)

        Spacer(Modifier.height(T.S5))
        PrimaryButton(
            text = strings.get(K.save),
            loading = saving,
            onClick = {
                saving = true
                // The flag is cleared before the outcome is handled, so loading ends on both
                // branches; the roster-change callback runs before onSaved.
                scope.launch {
                    saveShiftFromSheet(roster, rosterId, shift, toaster, onRosterChanged, onSaved, startState, endState, savingState)
                }
            },
            // Saving is only possible for a shift of positive length.
            enabled = roster.duration(start, end) > 0.0,
        )
    }
}

/*
 * Shows a caption over a full-width button displaying the formatted current value; tapping opens a
 * menu of all choices, and the picked raw string is reported to the caller.
 */
// Labelled button showing the current value; tapping it opens a menu of choices.
@Composable
fun ClockPicker(label: String, value: String, choices: List<String>, text: (String) -> String, onPick: (String) -> Unit) {
    // The open flag survives recomposition via remember; only the button sets it true, and
    // dismissal or a pick sets it false.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        TonalButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth().height(T.hField)) {
            // The value goes through text for display, so the caller keeps raw strings and
            // controls the wording.
            Text(text(value), style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
            Icon(NIcons.chevronDown, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        // Capping the height at 320 dp makes a long list scroll instead of filling the screen.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.heightIn(max = 320.dp)) {
            // Choices keep list order, duplicates appear as separate items, and an empty list
            // opens an empty menu.
            choices.forEach { t ->
                DropdownMenuItem(text = { Text(text(t), style = TypeScale.label) }, onClick = { expanded = false; onPick(t) })
            }
        }
    }
}

/*
 * Renders the scrolling body of a sheet that shows who can lead a roster and lets staff be put in
 * seniority order. It branches on a Load state: a skeleton while loading, a retry view on failure,
 * and on success two sections built from one row list. That list is orderRows when set, otherwise
 * the loaded rows. The numbered leads preview and SeniorityOrderList both read it, and
 * SeniorityOrderList also gets orderRows and reloadKey, so a reorder it stores appears in the
 * preview on the next composition.
 */
/**
 * A null orderRows means no local order is held. Scope, snackbar, onClose, roster, managerEmail
 * and headId are only handed on to SeniorityOrderList.
 */
@Composable
fun LeadsSheetContent(
    strings: Strings,
    load: Load<LeadsView>,
    reloadKey: MutableIntState,
    orderRows: MutableState<List<RankRow>?>,
    scope: CoroutineScope,
    snackbar: Toaster,
    onClose: () -> Unit,
    roster: HeadRoster,
    managerEmail: String?,
    headId: MutableState<String?>,
) {
    // Padding comes after verticalScroll, so the bottom inset belongs to the scrolled content and
    // is reached only at the end of the list.
    Column(
        Modifier.verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5).padding(bottom = T.S8),
    ) {
        Text(strings[K.rosterHubWhoLeads], style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S1))
        Text(strings[K.rosterHubWhoLeadsHint], style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S4))
        // On failure, retry just increments reloadKey, the same counter SeniorityOrderList
        // receives.
        when (load) {
            Load.Loading -> LoadingSkeleton(5, 64)
            is Load.Failed -> Failed(load, strings) { reloadKey.intValue++ }
            is Load.Ready -> {
                // A locally reordered list wins over the loaded one.
                val rows = orderRows.value ?: load.value.rows
                // With no rows at all, both sections are skipped, including the seniority editor.
                if (rows.isEmpty()) {
                    EmptyState(strings[K.noStaff], icon = NIcons.Building)
                } else {
                    // Numbering follows position in this filtered list, in the current row order.
                    // For example, rows A (can lead), B (cannot), C (can lead) show A as 1 and C
                    // as 2.
                    val leads = rows.filter { it.canLead }
                    Text(strings[K.leadershipHint], style = TypeScale.caption, color = Ink.secondary)
                    Spacer(Modifier.height(T.S1))
                    Text(strings[K.leadershipExample], style = TypeScale.caption, color = Ink.quiet)
                    Spacer(Modifier.height(T.S3))
                    // When nobody can lead, a warning card replaces the numbered list, but the
                    // seniority section below is still drawn.
                    if (leads.isEmpty()) {
                        NCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(NIcons.Warn, null, Modifier.size(16.dp), tint = Ink.warn)
                                Spacer(Modifier.width(T.S2))
                                Text(strings[K.leadershipEmpty], style = TypeScale.body, color = Ink.primary)
                            }
                        }
                    } else {
                        // Ranked lists keep left-to-right order regardless of locale.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Column(verticalArrangement = Arrangement.spacedBy(T.S2)) {
                                leads.forEachIndexed { index, row ->
                                    NCard {
                                        Row {
                                            // The rank sits in a fixed 32dp column so names line
                                            // up whether the rank has one digit or two.
                                            LtrText(
                                                (index + 1).toString(), TypeScale.label, Ink.quiet,
                                                Modifier.width(32.dp),
                                            )
                                            Text(row.name, style = TypeScale.label, color = Ink.primary)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(T.S4))
                    Text(
                        strings[K.seniorityOrderTitle], style = TypeScale.label, color = Ink.primary,
                        modifier = Modifier.padding(bottom = T.S1),
                    )
                    Text(strings[K.seniorityOrderHint], style = TypeScale.caption, color = Ink.secondary)
                    Spacer(Modifier.height(T.S3))
                    // The seniority list is forced left to right as well, matching the ranked
                    // preview above it.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // It gets every row, not only those that can lead, so the seniority order
                        // covers all staff.
                        SeniorityOrderList(
                            strings, rows, scope, snackbar, onClose, roster, managerEmail, headId,
                            orderRows, reloadKey,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Draws one row of a ranked roster list: its position number, the name with optional hints, two
 * switches and a drag handle. The switches never change the row themselves; they pass the row and
 * the new value to the caller's callbacks, and both are disabled while locked is true. The drag
 * handle's pointer input passes the same index, order, dragging, dragDelta and rowHeightPx state
 * objects to dragHandleInput, so that state is shared with whatever else the caller gives it to.
 */
// Row body of the roster list: the rank number, the name with its hints,
// the two switches and the drag handle.
@Composable
private fun rankListRowContent(
    rankSource: Boolean, index: Int, row: RankRow, setCanLead: (RankRow, Boolean) -> Unit,
    strings: Strings, locked: Boolean, setOfficial: (RankRow, Boolean) -> Unit,
    persisted: List<RankRow>, onMove: (from: Int, to: Int) -> Unit,
    dragging: MutableIntState, order: MutableState<List<RankRow>?>, dragDelta: MutableFloatState,
    rowHeightPx: MutableFloatState, cardScope: ColumnScope,
) {
    with(cardScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is one-based. When rankSource is true it follows dragging's current value
            // instead of this row's index. For example, dragging at 4 shows "5", while index 2
            // with rankSource false shows "3".
            LtrText(
                text = (if (rankSource) dragging.intValue + 1 else index + 1).toString(),
                style = TypeScale.label,
                color = Ink.quiet,
                modifier = Modifier.width(32.dp),
            )
            // The weight takes all leftover width, so the switches and the handle are pushed to
            // the row's end whatever the name's length.
            Column(Modifier.weight(1f)) {
                Text(row.name, style = TypeScale.label, color = Ink.primary)
                // Each hint line is shown only while its flag is set, so a row can have zero, one
                // or two caption lines.
                if (row.canLead) {
                    Text(
                        strings[K.canLeadShift],
                        style = TypeScale.caption,
                        color = Ink.quiet,
                    )
                }
                if (row.official) {
                    Text(
                        strings[K.officialMorningsHint],
                        style = TypeScale.caption,
                        color = Ink.quiet,
                    )
                }
            }
            // checked is read from row.canLead, so the switch only moves once the caller supplies
            // a row with the updated value.
            Switch(
                checked = row.canLead,
                onCheckedChange = { setCanLead(row, it) },
                enabled = !locked,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // The accessibility label reuses the same text key as the hint shown under the
                    // name.
                    contentDescription = strings[K.canLeadShift]
                },
            )
            Spacer(Modifier.width(T.s1))
            Switch(
                checked = row.official,
                onCheckedChange = { setOfficial(row, it) },
                enabled = !locked,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = strings[K.officialMornings]
                },
            )
            Icon(
                imageVector = NIcons.DragHandle,
                contentDescription = strings[K.dragToReorder],
                modifier = Modifier
                    .padding(T.s2)
                    .size(20.dp)
                    .pointerInput(persisted, locked) {
                        dragHandleInput(
                            locked, index, order, dragging, dragDelta, onMove, persisted, rowHeightPx,
                        )
                    },
                tint = Ink.quiet,
            )
        }
    }
}

/**
 * Shows the Material3 date picker, which needs the experimental opt-in; the caller owns the
 * DatePickerState and reads the chosen date from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HolidaysSheetPicker(state: DatePickerState) {
    DatePicker(state = state)
}

// Dismiss button of the holiday date picker: closes the picker.
@Composable
private fun HolidaysSheetCancel(strings: Strings, open: MutableState<Boolean>) {
    // Only sets the shared open flag to false, so whoever holds that state decides what closing
    // the picker means.
    TextButton(onClick = { open.value = false }) { Text(strings.get(K.cancel)) }
}

// ── Approved rosters: current → upcoming → earlier ──
@Composable
private fun ApprovedPart(
    roster: HeadRoster,
    strings: Strings,
    dept: String,
    sharing: Sharing,
    pdf: RosterPdf,
    outerKey: Int,
    open: (String) -> Unit,
    onCreate: () -> Unit,
) {
    // Local retry counter that lives across recompositions; the failure retry and every tile's
    // reload bump it.
    var retry by remember { mutableIntStateOf(0) }
    // Both the parent's outerKey and the local retry feed one load key, so either can change it:
    // outerKey 2 with retry 1 gives key 3.
    val key = outerKey + retry
    // The load depends on both the key and dept; a new key or department produces a new state for
    // roster.approved(dept).
    val state = rememberLoad(strings, key, dept) { roster.approved(dept) }
    when (state) {
        // While loading, a spacer and a three-row skeleton hold the place of the roster tiles.
        Load.Loading -> { Spacer(Modifier.height(T.s6)); LoadingSkeleton(rows = 3, rowHeight = 96) }
        is Load.Failed -> Failed(state, strings) { retry++ }
        is Load.Ready -> {
            val v = state.value
            // The empty state with its generate action appears only when all three lists are
            // empty; otherwise each empty section is skipped on its own.
            if (v.current.isEmpty() && v.upcoming.isEmpty() && v.earlier.isEmpty()) {
                EmptyState(
                    title = strings.get(K.rosterHubNoApprovedTitle),
                    body = strings.get(K.rosterHubNoApprovedBody),
                    icon = NIcons.calendar,
                    action = {
                        TonalButton(onClick = onCreate) {
                            Text(strings.get(K.generateSchedule), style = TypeScale.label)
                        }
                    },
                )
            } else {
                // One reload lambda is shared by all tiles, so a change made from any tile reloads
                // the whole approved list.
                val reload: () -> Unit = { retry++ }
                if (v.current.isNotEmpty()) {
                    SectionHeader(strings.get(K.rosterCurrent))
                    v.current.forEach { Tile(roster, strings, dept, it, sharing, pdf, open, reload) }
                }
                if (v.upcoming.isNotEmpty()) {
                    SectionHeader(strings.get(K.rosterHubUpcoming))
                    v.upcoming.forEach { Tile(roster, strings, dept, it, sharing, pdf, open, reload) }
                }
                if (v.earlier.isNotEmpty()) {
                    SectionHeader(strings.get(K.rosterHubEarlier))
                    v.earlier.forEach { Tile(roster, strings, dept, it, sharing, pdf, open, reload) }
                }
                Spacer(Modifier.height(T.s6))
            }
        }
    }
}

/*
 * Draws one roster tile as a card and manages the overlays it can open: an action sheet, a share
 * sheet and a withdraw confirmation. The card body and sheet body come from tileContent and
 * tileSheetContent, which open overlays only through the setter lambdas passed in. Each overlay is
 * shown while its local state is set.
 */
@Composable
private fun Tile(roster: HeadRoster, strings: Strings, dept: String, tile: RosterTile, sharing: Sharing, pdf: RosterPdf, open: (String) -> Unit, reload: () -> Unit) {
    // Each overlay flag is remembered per tile, so tiles open their sheets and dialogs
    // independently.
    val sheetState = remember { mutableStateOf(false) }
    var sheet by sheetState
    val shareState = remember { mutableStateOf<ShareSubject?>(null) }
    var share by shareState
    val withdrawState = remember { mutableStateOf(false) }
    var withdraw by withdrawState
    // This scope is cancelled when the tile leaves composition, and it is shared by the card
    // actions and the withdraw confirmation.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    NCard(
        modifier = Modifier.padding(bottom = T.s2),
        startRule = if (tile.current) Ink.accent else null,
    ) {
        // The final argument is the card's own content scope.
        TileBody(tile, scope, dept, roster, open, sheetState, strings, shareState, withdrawState, this)
    }

    if (sheet) {
        NSheet(onDismiss = { sheet = false }) {
            tileSheet(strings, tile, roster)
        }
    }
    // A non-null subject shows the share sheet for it, and dismissing resets it to null.
    share?.let { ShareSheet(sharing = sharing, pdf = pdf, subject = it, onDismiss = { share = null }) }
    if (withdraw) {
        // The dialog is marked destructive, and confirming hands the scope, toaster and reload
        // callback to tileWithdrawConfirm.
        ConfirmDialog(
            title = strings[K.rosterHubWithdrawTitle],
            body = strings[K.rosterHubWithdrawBody],
            confirmLabel = strings[K.rosterHubActionWithdraw],
            cancelLabel = strings[K.cancel],
            destructive = true,
            onConfirm = { launchTileAction(scope, roster, tile, toaster, reload) },
            onDismiss = { withdraw = false },
        )
    }
}

/*
 * Draws one roster tile's contents straight into the column scope the caller passes in, instead of
 * opening a layout of its own. The action row is handed to TileActions along with the coroutine
 * scope, the roster and the three mutable states, which this function only forwards and never
 * reads. The edit and version buttons hand the tile and the onOpen callback on to editTile and
 * showVersions.
 */
/**
 * Body of a roster tile card: the range, the day and week lines with a progress bar,
 * the action rows and the withdrawal reason.
 */
@Composable
fun TileBody(tile: RosterTile, scope: CoroutineScope, dept: String, roster: HeadRoster, onOpen: (String) -> Unit, sheetState: MutableState<Boolean>, strings: Strings, shareState: MutableState<ShareSubject?>, withdrawState: MutableState<Boolean>, columnScope: ColumnScope) {
    // Applying the caller's ColumnScope means every element below stacks in that column, so any
    // padding or alignment comes from the caller.
    columnScope.apply {
            LtrText(
                text = tile.range,
                style = TypeScale.label,
                color = Ink.primary,
            )
            // The day line, week line and progress bar appear only when both lines are non-null,
            // so a tile with just one of them shows none of the three.
            if (tile.dayLine != null && tile.weekLine != null) {
                Spacer(Modifier.height(T.s2))
                // The non-null assertions on this line and the next depend on the check above.
                Text(tile.dayLine!!, style = TypeScale.body, color = Ink.secondary)
                Text(tile.weekLine!!, style = TypeScale.body, color = Ink.secondary)
                Spacer(Modifier.height(T.s2))
                // The lambda reads tile.progress when the bar is drawn, and the bar expects a
                // fraction from 0 to 1.
                LinearProgressIndicator(
                    progress = { tile.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(T.s1)
                        .clip(CircleShape),
                    color = Ink.accent,
                    trackColor = Ink.line,
                )
            }
            // This gap is always added, even when the progress section is skipped.
            Spacer(Modifier.height(T.s3))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(T.s2),
                verticalArrangement = Arrangement.spacedBy(T.s2),
            ) {
                // Passing this FlowRow's scope lets TileActions place its buttons in this wrapping
                // row.
                with(HeadRosterTileActions(scope, dept, roster, tile, onOpen, sheetState, strings, shareState, withdrawState)) { tileActions() }
            }
            if (tile.current) {
                // Edit and version history for the current roster.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(T.s2),
                    modifier = Modifier.padding(top = T.s2),
                ) {
                    TonalButton(onClick = { openWardPeriod(onOpen, tile) }) {
                        Text(strings[K.rosterHubActionEdit], style = TypeScale.label)
                    }
                    TonalButton(onClick = { openVersions(onOpen, tile) }) {
                        Text(strings[K.rosterHubActionVersions], style = TypeScale.label)
                    }
                }
            }
            // When withdrawWhy is null, both the spacer and the caption are left out, so no extra
            // gap remains at the bottom.
            tile.withdrawWhy?.let {
                Spacer(Modifier.height(T.s2))
                Text(it, style = TypeScale.caption, color = Ink.secondary)
            }
    }
}

/*
 * Lays out the action buttons of one roster tile inside a flow row and routes each click one of
 * three ways. A click either sets a caller-owned boolean state to true, starts a PDF export in the
 * supplied coroutine scope, or hands a route string to onNavigate. The edit and withdraw buttons
 * appear only for upcoming tiles.
 */
// Builds the action buttons of a roster tile and the helpers that open its links.
private class HeadRosterTileActions(
    private val scope: CoroutineScope,
    private val dept: String,
    private val roster: HeadRoster,
    private val tile: RosterTile,
    private val onNavigate: (String) -> Unit,
    private val sheetState: MutableState<Boolean>,
    private val strings: Strings,
    private val shareState: MutableState<ShareSubject?>,
    private val withdrawState: MutableState<Boolean>,
) {
    /**
     * As a FlowRowScope extension, this can only be called from a FlowRow's content, where the
     * buttons wrap as space requires.
     */
    @Composable
    fun FlowRowScope.tileActions() {
        TonalButton(
            onClick = { sheetState.value = true },
        ) { Text(strings[K.equalActionTitle], style = TypeScale.label) }
        TonalButton(
            onClick = { scope.launch { exportPdf(dept, roster, tile, shareState) } },
        ) { Text(strings[K.rosterHubActionPdf], style = TypeScale.label) }
        // Shown for every tile, whether or not it is upcoming.
        DutyRotaButton(roster.dutyRota, tile.id)
        if (tile.upcoming) {
            TonalButton(onClick = { openWardPeriod(onNavigate, tile) }) {
                Text(
                    strings[K.rosterHubActionEditUpcoming],
                    style = TypeScale.label,
                )
            }
        }
        if (tile.upcoming) {
            // Withdrawing is only possible while the tile allows it; the label is dimmed otherwise.
            TonalButton(
                onClick = { withdrawState.value = true },
                enabled = tile.canWithdraw,
            ) {
                Text(
                    strings[K.rosterHubActionWithdraw],
                    style = TypeScale.label,
                    color = if (tile.canWithdraw) Ink.bad else Ink.quiet,
                )
            }
        }
    }
}

/** Opens the share sheet of the tile's roster, where its PDF is made. */
private suspend fun exportPdf(dept: String, roster: HeadRoster, tile: RosterTile, share: MutableState<ShareSubject?>) =
    loadTileShare(dept, roster, tile, share)

private fun openWardPeriod(
    onNavigate: (String) -> Unit,
    tile: RosterTile,
) {
    // The route carries the tile's periodStart as the period query value.
    onNavigate(
        "/m/ward?period=${tile.periodStart}"
    )
}

private fun openVersions(
    onNavigate: (String) -> Unit,
    tile: RosterTile,
) {
    // For a tile with id 42 this navigates to "/m/schedule/42/versions".
    onNavigate("/m/schedule/${tile.id}/versions")
}

/*
 * Builds the sheet content for a roster tile and starts a tile's action in a coroutine. tileSheet
 * shows a heading, the tile's range and an intro caption. It then loads the tile's figures through
 * rememberLoad and shows a table, a skeleton or a failure view. launchTileAction only starts
 * runTileAction on the given scope, so that scope's lifetime bounds the action.
 */
/** Tile figures view shown on a sheet: the figures table of the tile's range. */
@Composable
private fun ColumnScope.tileSheet(
    strings: net.zalledor.shared.l10n.Strings,
    tile: RosterTile,
    roster: HeadRoster,
) {
    // The column scrolls so a long figures table still fits the sheet, and the bottom padding
    // keeps space below its last row.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5).padding(bottom = T.S8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(strings.get(K.equalActionTitle), style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S1))
        LtrText(tile.range, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S1))
        Text(strings.get(K.equalIntro), style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S4))
        // Retry counter: bumping it after a failure makes the load run again.
        var tileRetry by remember { mutableIntStateOf(0) }
        // strings, tileRetry and tile.id are passed as the load's keys, so a failed load followed
        // by a retry moves tileRetry from 0 to 1 and changes the keys.
        val tileState: Load<FiguresView> =
            rememberLoad(strings, tileRetry, tile.id) { loadTileFigures(roster, tile) }
        // Each load state maps to one view: Ready passes the loaded value to FiguresTable, Loading
        // shows a four-row skeleton, and Failed offers a retry that bumps tileRetry.
        when (val s = tileState) {
            is Load.Ready -> FiguresTable(strings, s.value)
            Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 28)
            is Load.Failed -> Failed(s, strings, retry = { tileRetry += 1 })
        }
    }
}

/** Runs the tile action on [scope]; [onDone] is handed on to it. */
private fun launchTileAction(
    scope: CoroutineScope,
    roster: HeadRoster,
    tile: RosterTile,
    toaster: Toaster,
    onDone: () -> Unit,
) {
    // The call returns at once, and runTileAction runs inside scope, so cancelling that scope also
    // cancels the action.
    scope.launch { withdrawTile(roster, tile, toaster, onDone) }
}

/*
 * Builds the holiday editor for a head's roster: a scrollable sheet that lists the month's
 * holidays, and the confirm button of the date picker that adds a new one. Both functions share
 * MutableState holders owned by the caller. The sheet's buttons only write to selectedDate or
 * pickerOpen. The picker's confirm button passes the roster call to holidaysSheetRun, together
 * with the pending, error, toaster, onResult and selectedDate holders. pending disables every
 * action in both functions, so a second change cannot start while one is running.
 */
/**
 * Draws the sheet and makes no roster change of its own. Remove stores a date in selectedDate and
 * Add sets pickerOpen, so whatever observes those holders does the work.
 */
@Composable
private fun ColumnScope.HolidaysSheetContent(
    strings: Strings,
    enabled: Boolean,
    error: MutableState<String?>,
    holidays: MutableState<List<String>>,
    roster: HeadRoster,
    selectedDate: MutableState<String?>,
    pending: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
) {
    // The column scrolls by itself, so a long holiday list stays reachable inside the sheet, and
    // the bottom padding keeps the last button clear of the sheet edge.
    Column(
        modifier =
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s8),
    ) {
        Text(
            text = strings[K.rosterHubHolidaysTitle],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s1))
        Text(
            text = strings[K.rosterHubHolidaysHint],
            style = TypeScale.caption,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s4))
        // The error line and its spacer appear only while error holds a message, and they sit
        // above the list.
        error
            .value
            ?.let { message ->
                Text(
                    text = message,
                    style = TypeScale.caption,
                    color = Ink.bad,
                )
                Spacer(Modifier.height(T.s3))
            }
        // An empty list shows the EmptyState message instead of rows. With enabled set, the Add
        // button is still drawn below it.
        if (holidays.value.isEmpty()) {
            EmptyState(strings[K.rosterHubHolidaysEmpty])
        } else {
            holidays.value.forEach { date ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = T.tapMin),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // roster.holidayDate turns the stored date string into display text.
                    // weight(1f) lets the text take the free width, which pushes the Remove button
                    // to the row's end.
                    LtrText(
                        text = roster.holidayDate(date),
                        style = TypeScale.label,
                        color = Ink.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // When enabled is false the list is read-only: no Remove buttons here and no
                    // Add button below.
                    if (enabled) {
                        // Remove only marks the date in selectedDate and does not delete it. The
                        // button is disabled while pending is true.
                        TextButton(
                            onClick = { selectedDate.value = date },
                            enabled = !pending.value,
                        ) {
                            Text(
                                text = strings[K.rosterHubHolidaysRemove],
                                style = TypeScale.label,
                            )
                        }
                    }
                }
            }
        }
        if (enabled) {
            Spacer(Modifier.height(T.s4))
            // Add only opens the date picker; the date itself is added by the picker's confirm
            // button.
            TonalButton(
                onClick = { pickerOpen.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !pending.value,
            ) {
                Text(
                    text = strings[K.rosterHubHolidaysAdd],
                    style = TypeScale.label,
                )
            }
        }
    }
}

/** Confirm button of the holiday date picker: closes the picker and adds the picked date. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HolidaysPickerContent(
    pickerState: DatePickerState,
    scope: CoroutineScope,
    toaster: Toaster,
    onResult: (List<String>) -> Unit,
    headId: String,
    month: String,
    roster: HeadRoster,
    pickerOpen: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedDate: MutableState<String?>,
    strings: Strings,
    holidays: MutableState<List<String>>,
) {
    // pickerOpen is cleared before the selection is read, so the picker closes even when no date
    // was chosen.
    TextButton(
        onClick = {
            pickerOpen.value = false
            val millis = pickerState.selectedDateMillis
            if (millis != null) {
                // The picker reports UTC midnight millis; whole days since the epoch give the date.
                val date = LocalDate.fromEpochDays((millis / 86400000L).toInt()).toString()
                // The integer division drops any part of a day: 90000000 ms / 86400000 gives day
                // 1. LocalDate.toString yields the ISO yyyy-MM-dd string that addHoliday receives.
                holidaysSheetRun(
                    scope, pending, error, toaster, onResult, selectedDate,
                ) {
                    // This block is the only roster change made here, scoped to headId and month.
                    addHolidayAnswer(roster, headId, month, date, holidays)
                }
            }
        },
        enabled = pickerState.selectedDateMillis != null,
    ) {
        // The confirm label reuses the Add string from the sheet.
        Text(
            text = strings[K.rosterHubHolidaysAdd],
        )
    }
}

/**
 * The public holidays sheet: the list with its remove buttons, the date picker that adds one and
 * the confirmation before one is removed. Each saved list replaces the sheet's own and goes to
 * [onSave].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HolidaysSheet(
    roster: HeadRoster,
    strings: Strings,
    dept: String,
    initial: List<String>,
    from: String,
    canManage: Boolean,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    val holidays = remember { mutableStateOf(initial.sorted()) }
    val error = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf(false) }
    val selectedDate = remember { mutableStateOf<String?>(null) }
    val pickerOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    val saved: (List<String>) -> Unit = { holidays.value = it; onSave(it) }
    NSheet(onDismiss) {
        HolidaysSheetContent(strings, canManage, error, holidays, roster, selectedDate, pending, pickerOpen)
    }
    if (pickerOpen.value) {
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickerOpen.value = false },
            confirmButton = {
                HolidaysPickerContent(pickerState, scope, toaster, saved, dept, from, roster, pickerOpen, pending, error, selectedDate, strings, holidays)
            },
            dismissButton = { HolidaysSheetCancel(strings, pickerOpen) },
        ) { HolidaysSheetPicker(pickerState) }
    }
    selectedDate.value?.let { date ->
        ConfirmDialog(
            roster.holidayRemoveTitle(date), null, strings[K.rosterHubHolidaysRemove], strings[K.cancel], true,
            { holidaysSheetRun(scope, pending, error, toaster, saved, selectedDate) { removeHolidayAnswer(roster, dept, from, date, holidays) } },
            { selectedDate.value = null },
        )
    }
}

/**
 * Runs one holidays change: the sheet is held while it runs; then the answer's error shows in the
 * sheet, its toast is shown and a saved list goes to [onResult].
 */
private fun holidaysSheetRun(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    error: MutableState<String?>,
    toaster: Toaster,
    onResult: (List<String>) -> Unit,
    selectedDate: MutableState<String?>,
    block: suspend () -> HolidaysAnswer,
) {
    pending.value = true
    error.value = null
    selectedDate.value = null
    scope.launch {
        val r = block()
        pending.value = false
        error.value = r.error
        r.toast?.let(toaster::show)
        r.dates?.let(onResult)
    }
}

/**
 * Who leads a shift: the ward's nurses in lead order, loaded with [HeadRoster.leads]. A change
 * reloads the order and tells the hub through [saved].
 */
@Composable
private fun LeadsSheet(roster: HeadRoster, strings: Strings, dept: String, onDismiss: () -> Unit, saved: () -> Unit) {
    val reloadKey = remember { mutableIntStateOf(0) }
    val orderRows = remember { mutableStateOf<List<RankRow>?>(null) }
    val headId = remember(dept) { mutableStateOf<String?>(dept) }
    val load = rememberLoad(strings, reloadKey.intValue, dept) { roster.leads(dept) }
    // A new order from the server replaces the one held while a move was saved.
    LaunchedEffect(load) { if (load is Load.Ready) orderRows.value = null }
    NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        LeadsSheetContent(strings, load, reloadKey, orderRows, rememberCoroutineScope(), LocalToast.current, saved, roster, null, headId)
    }
}

/**
 * The seniority list: one card per nurse of ward [headId], with the lead switches and the grip
 * that moves the nurse up or down. Each change is saved at once, then the order is read again
 * ([reloadKey]) and [onSaved] runs.
 */
@Composable
private fun SeniorityOrderList(
    strings: Strings,
    rows: List<RankRow>,
    scope: CoroutineScope,
    toaster: Toaster,
    onSaved: () -> Unit,
    roster: HeadRoster,
    managerEmail: String?,
    headId: MutableState<String?>,
    orderRows: MutableState<List<RankRow>?>,
    reloadKey: MutableIntState,
) {
    val dept = headId.value ?: return
    var busy by remember { mutableStateOf(false) }
    val rowHeightPx = remember { mutableFloatStateOf(1f) }
    fun save(write: suspend () -> Answer) {
        busy = true
        scope.launch {
            val answer = write()
            answer.toast?.let(toaster::show)
            if (answer.ok) onSaved()
            busy = false
            reloadKey.intValue++
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
        rows.forEachIndexed { index, row ->
            key(row.employeeId) {
                val dragging = remember(index) { mutableIntStateOf(index) }
                val dragDelta = remember(index) { mutableFloatStateOf(0f) }
                NCard(Modifier.onSizeChanged { rowHeightPx.floatValue = it.height.toFloat().coerceAtLeast(1f) }) {
                    rankListRowContent(
                        dragging.intValue != index, index, row, { r, v -> save { setCanLeadAnswer(roster, dept, r, v) } },
                        strings, busy, { r, v -> save { setOfficialAnswer(roster, dept, r, v) } },
                        rows, { from, to -> save { saveMovedRanks(roster, dept, rows, from, to) } },
                        dragging, orderRows, dragDelta, rowHeightPx, this,
                    )
                }
            }
        }
    }
}

/**
 * The grip's drag: [dragging] follows the row under the finger, and on release the move is shown
 * in [order] and reported through [onMove]. A [locked] list takes no drag.
 */
private suspend fun PointerInputScope.dragHandleInput(
    locked: Boolean,
    index: Int,
    order: MutableState<List<RankRow>?>,
    dragging: MutableIntState,
    dragDelta: MutableFloatState,
    onMove: (Int, Int) -> Unit,
    persisted: List<RankRow>,
    rowHeightPx: MutableFloatState,
) {
    if (locked) return
    detectDragGestures(
        onDragStart = { dragDelta.floatValue = 0f },
        onDragEnd = {
            val to = dragging.intValue
            dragging.intValue = index
            if (to != index) {
                order.value = persisted.toMutableList().apply { add(to, removeAt(index)) }
                onMove(index, to)
            }
        },
        onDragCancel = { dragging.intValue = index },
    ) { change, amount ->
        change.consume()
        dragDelta.floatValue += amount.y
        dragging.intValue = (index + round(dragDelta.floatValue / rowHeightPx.floatValue).toInt()).coerceIn(0, persisted.lastIndex)
    }
}
