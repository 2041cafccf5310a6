/*
 * Helpers for a manager's live roster screen that call the roster backends and write results into
 * Compose state. loadLiveData reads the period from state at call time. The LiveData it returns
 * supplies the scheduleId that shareSubjectFor stores. GenerationCollector turns flow emissions
 * into a counter that observers can watch. LiveRosterScreen is the department's roster as it
 * stands: one day at a time, each shift with its nurses; a nurse opens the actions the roster's
 * permissions allow (an edit checked with the server and saved with its reason, an absence, why she
 * was assigned), or a chat with her. VersionsScreen lists a schedule's versions; tapping an older
 * one shows what the newest changed against it.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NScreen
import net.zalledor.design.SectionHeader
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.DiffRow
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.LiveData
import net.zalledor.shared.manager.LiveRoster
import net.zalledor.shared.manager.VersionRow
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.Sharing
import net.zalledor.shared.manager.CellAction
import net.zalledor.shared.manager.RosterChange
import net.zalledor.shared.l10n.Format
import net.zalledor.feature.schedule.ShareSheet
import net.zalledor.design.BarIcon
import net.zalledor.design.ChipRow
import net.zalledor.design.CountChip
import net.zalledor.design.NField
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.localToast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** Load the live roster for one department and the selected period (none: the one the server picks). */
private suspend fun loadLiveData(roster: LiveRoster, dept: String, periodState: MutableState<String>): LiveData =
    roster.load(dept, periodState.value.ifEmpty { null })

/** Bumps the generation on every emission so observers reload. */
private class GenerationCollector(private val generationState: MutableIntState) :
    FlowCollector<Int> {
    // The emitted value is ignored. Each emission adds one, so three emissions starting from 0
    // leave the counter at 3.
    override suspend fun emit(value: Int) {
        generationState.intValue = generationState.intValue + 1
    }
}

/** Resolve the share subject for one department. */
private suspend fun shareSubjectFor(
    dept: String,
    roster: HeadRoster,
    d: LiveData,
    shareState: MutableState<ShareSubject?>,
) {
    // The title comes from HeadRoster.wardName. The whole subject is replaced, not merged.
    shareState.value = ShareSubject(departmentId = dept, name = roster.wardName(dept), scheduleId = d.scheduleId)
}

/** Open the conversation the backend returns for one employee, or toast the error. */
private suspend fun messageDoor(
    toaster: Toaster,
    strings: Strings,
    roster: LiveRoster,
    employeeId: String,
    open: (String) -> Unit,
) {
    // runCatching turns a thrown call into null, so a failure takes the same path as a missing
    // conversation.
    val result = runCatching { roster.message(employeeId) }.getOrNull()
    // Without a conversationId, the backend's error text is shown. The generic localized message
    // is used when the result is null or carries no error.
    result?.conversationId?.let { id ->
        open("/messages/$id")
    } ?: toaster.show(result?.error ?: strings.get(K.errorGeneric))
}

/** Load the published versions. */
private suspend fun loadVersions(roster: LiveRoster, scheduleId: String): List<VersionRow> =
    roster.versions(scheduleId)

/** Load the diff between two versions. */
private suspend fun loadDiff(
    roster: LiveRoster,
    scheduleId: String,
    from: VersionRow,
    to: VersionRow,
): List<DiffRow> = roster.diff(scheduleId, from.id, to.id)

/** A schedule's versions, newest first; an older one tapped shows the newest's changes against it. */
@Composable
fun VersionsScreen(roster: LiveRoster, s: Strings, scheduleId: String, onBack: () -> Unit) {
    val generation = rememberGeneration()
    var against by remember { mutableStateOf<VersionRow?>(null) }
    NScreen(title = s.get(K.versionsTitle), onBack = onBack, backLabel = s.get(K.back)) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
            when (val v = rememberLoad(s, generation.intValue, scheduleId) { loadVersions(roster, scheduleId) }) {
                Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 72)
                is Load.Failed -> Failed(v, s) { generation.intValue++ }
                is Load.Ready -> {
                    val newest = v.value.firstOrNull()
                    if (newest == null) EmptyState(s.get(K.chatNoRevisions))
                    for (row in v.value) NCard(Modifier.padding(bottom = T.s2), onClick = if (row != newest) { { against = row } } else null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(row.title, Modifier.weight(1f), style = TypeScale.label, color = Ink.primary)
                            StatusChip(row.state, if (row.published) Ink.good else Ink.secondary)
                        }
                        Text(row.summary, style = TypeScale.caption, color = Ink.secondary)
                    }
                    val from = against
                    if (newest != null && from != null) Diff(roster, s, scheduleId, from, newest)
                }
            }
        }
    }
}

/** The changes from [from] to [to], one row per nurse and day. */
@Composable
private fun Diff(roster: LiveRoster, s: Strings, scheduleId: String, from: VersionRow, to: VersionRow) {
    SectionHeader(s.get(K.versionDiffTitle))
    Text(s.fill(K.versionDiffAgainst, "number" to from.number), style = TypeScale.caption, color = Ink.secondary)
    when (val d = rememberLoad(s, 0, from.id, to.id) { loadDiff(roster, scheduleId, from, to) }) {
        Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 48)
        is Load.Failed -> Failed(d, s) {}
        is Load.Ready -> if (d.value.isEmpty()) EmptyState(s.get(K.versionDiffNone)) else NCard {
            for (c in d.value) Row(Modifier.padding(vertical = T.s1), verticalAlignment = Alignment.CenterVertically) {
                c.shiftCode?.let { ShiftChip(it) }
                Spacer(Modifier.width(T.s3))
                Text(c.name + " · " + c.date, Modifier.weight(1f), style = TypeScale.label, color = Ink.primary)
                StatusChip(c.chip, if (c.added) Ink.good else Ink.bad)
            }
        }
    }
}

/** Emits once each time the roster's stamp moves on from the one read before. */
private fun stampChanges(roster: LiveRoster, dept: String): Flow<Int> = flow {
    var last: String? = null
    while (true) {
        val stamp = roster.stamp(dept)
        if (stamp != null && last != null && stamp.key != last) emit(1)
        stamp?.let { last = it.key }
        delay((stamp?.pollSeconds ?: 15) * 1000L)
    }
}

/**
 * The department's live roster for [period] (null: the one the server picks), a day at a time.
 * [readOnly] keeps the grid from opening actions; [trailing] goes into the top bar.
 */
@Composable
fun LiveRosterScreen(
    live: LiveRoster,
    roster: HeadRoster,
    sharing: Sharing,
    pdf: RosterPdf,
    s: Strings,
    dept: String,
    period: String?,
    readOnly: Boolean,
    onBack: (() -> Unit)?,
    open: (String) -> Unit,
    title: String,
    trailing: @Composable RowScope.() -> Unit = liveRosterRowEmpty,
) {
    val generation = rememberGeneration()
    val periodState = remember(period) { mutableStateOf(period.orEmpty()) }
    val shareState = remember { mutableStateOf<ShareSubject?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    LaunchedEffect(dept) { stampChanges(live, dept).collect(GenerationCollector(generation)) }
    val load = rememberLoad(s, generation.intValue, dept, periodState.value) { loadLiveData(live, dept, periodState) }
    val data = (load as? Load.Ready)?.value
    NScreen(title, onBack, s.get(K.back), actions = {
        trailing()
        if (data?.scheduleId != null) BarIcon(NIcons.share, s[K.shareTitle]) { scope.launch { shareSubjectFor(dept, roster, data, shareState) } }
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
            when (load) {
                Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 56)
                is Load.Failed -> Failed(load, s) { generation.intValue++ }
                is Load.Ready -> if (load.value.empty) {
                    EmptyState(load.value.emptyMessage ?: s.get(K.scheduleTitle))
                } else {
                    LiveDay(live, s, dept, load.value, readOnly, toaster, open) { generation.intValue++ }
                }
            }
        }
    }
    shareState.value?.let { ShareSheet(sharing, pdf, it) { shareState.value = null } }
}

/** The period's line, the day chips and the chosen day's shifts with their nurses. */
@Composable
private fun LiveDay(
    live: LiveRoster,
    s: Strings,
    dept: String,
    d: LiveData,
    readOnly: Boolean,
    toaster: Toaster,
    open: (String) -> Unit,
    reload: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var date by remember(d.periodStart) { mutableStateOf(d.dates.getOrNull(live.openIndex(d))) }
    var cell by remember { mutableStateOf<Pair<String, String>?>(null) }
    var explain by remember { mutableStateOf<String?>(null) }
    Text(Format.dotLine(listOf(live.periodKind(d), live.periodRange(d))), style = TypeScale.label, color = Ink.primary)
    d.critical?.let { NoteCard(it, NIcons.warn) }
    Spacer(Modifier.height(T.s3))
    ChipRow { live.chips(d).forEach { c -> CountChip("${c.weekday} ${c.day}", null, false, c.iso == date) { date = c.iso } } }
    val day = date ?: return
    Text(Format.dateIso(day, s), Modifier.padding(top = T.s3), style = TypeScale.caption, color = Ink.secondary)
    for (shift in live.day(d, day)) {
        SectionHeader("${shift.name} · ${shift.count}")
        NCard {
            for (p in shift.people) Row(
                Modifier.fillMaxWidth().clickable {
                    when (live.gridTap(d, readOnly, d.rows.firstOrNull { it.employeeId == p.employeeId }?.cell(day))) {
                        "cell" -> cell = p.employeeId to day
                        "explain" -> explain = p.assignmentId
                    }
                }.padding(vertical = T.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (p.viewer) "${p.name} (${s.get(K.rosterYou)})" else p.name, Modifier.weight(1f), style = TypeScale.body, color = Ink.primary)
                if (p.inCharge) StatusChip(s.get(K.rosterLeadMark), Ink.accent)
                if (live.messageable(dept, p.employeeId, p.canMessage)) {
                    BarIcon(NIcons.mail, s.get(K.messageColleague)) { scope.launch { messageDoor(toaster, s, live, p.employeeId, open) } }
                }
            }
        }
    }
    if (!readOnly && live.canAddTo(d, day)) {
        val free = live.freeNurses(d, day)
        if (free.isNotEmpty()) {
            SectionHeader(s.get(K.editAddShift))
            NCard { for (n in free) Text(n.name, Modifier.fillMaxWidth().clickable { cell = n.employeeId to day }.padding(vertical = T.s2), style = TypeScale.body, color = Ink.primary) }
        }
    }
    cell?.let { (employeeId, at) -> CellActions(live, s, d, employeeId, at, toaster, { cell = null }, { explain = it }, reload) }
    explain?.let { ExplainSheet(live, s, it) { explain = null } }
}

/** One nurse's day: the actions the roster allows, then what each needs (a shift, a nurse, the check, a reason). */
@Composable
private fun CellActions(
    live: LiveRoster,
    s: Strings,
    d: LiveData,
    employeeId: String,
    date: String,
    toaster: Toaster,
    onDismiss: () -> Unit,
    onExplain: (String) -> Unit,
    saved: () -> Unit,
) {
    val sheet = live.cellSheet(d, employeeId, date) ?: return
    var action by remember { mutableStateOf<CellAction?>(null) }
    var changes by remember { mutableStateOf<List<RosterChange>?>(null) }
    val assignmentId = live.assignmentOf(d, employeeId, date)
    NSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S8)) {
            Text(sheet.name, style = TypeScale.heading, color = Ink.primary)
            Text(Format.dotLine(listOf(sheet.code, sheet.date)), style = TypeScale.caption, color = Ink.secondary)
            sheet.note?.let { Text(it, Modifier.padding(top = T.s2), style = TypeScale.caption, color = Ink.secondary) }
            Spacer(Modifier.height(T.s3))
            val pending = changes
            when {
                pending != null -> EditCheck(live, s, d, pending, toaster, saved, onDismiss)
                action == CellAction.recordAbsence && assignmentId != null -> AbsenceForm(live, s, assignmentId, toaster, onDismiss, saved)
                action == CellAction.changeShift || action == CellAction.addShift -> {
                    Text(s.get(K.editPickShift), style = TypeScale.label, color = Ink.primary)
                    for (sh in live.shiftChoices(d, sheet.code)) PickRow("${sh.name} · ${sh.time}") {
                        changes = if (action == CellAction.addShift) live.add(employeeId, date, sh.id) else live.move(employeeId, date, sh.id)
                    }
                }
                action == CellAction.replace || action == CellAction.swap -> {
                    val swap = action == CellAction.swap
                    val mates = if (swap) live.swapColleagues(d, date, employeeId) else live.freeNurses(d, date)
                    Text(s.get(if (swap) K.rosterHubSwapPick else K.editPickNurse), style = TypeScale.label, color = Ink.primary)
                    if (mates.isEmpty()) Text(s.get(if (swap) K.rosterHubSwapNone else K.editNobodyFree), style = TypeScale.caption, color = Ink.secondary)
                    for (m in mates) PickRow(Format.dotLine(listOf(m.name, m.code ?: s.get(K.rosterHubSwapOff).takeIf { swap }))) {
                        changes = if (swap) live.swap(d, employeeId, date, m.employeeId) else live.replace(d, employeeId, date, m.employeeId)
                    }
                }
                else -> for (a in sheet.actions) PickRow(live.actionLabel(a)) {
                    when (a) {
                        CellAction.explain -> assignmentId?.let { onDismiss(); onExplain(it) }
                        CellAction.makeInCharge -> changes = live.makeInCharge(employeeId, date)
                        CellAction.remove -> changes = live.remove(employeeId, date)
                        else -> action = a
                    }
                }
            }
        }
    }
}

/** One choice of a sheet's list. */
@Composable
private fun PickRow(text: String, onClick: () -> Unit) =
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = T.s3), style = TypeScale.body, color = Ink.primary)

/** The server's check of [changes], then the reason and the save. */
@Composable
private fun EditCheck(
    live: LiveRoster,
    s: Strings,
    d: LiveData,
    changes: List<RosterChange>,
    toaster: Toaster,
    saved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Text(s.get(K.editPreviewTitle), style = TypeScale.label, color = Ink.primary)
    when (val check = rememberLoad(s, 0, changes) { live.preview(d, changes) }) {
        Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 32)
        is Load.Failed -> Failed(check, s) { onDismiss() }
        is Load.Ready -> {
            val v = check.value
            if (v.creates.isNotEmpty()) Text(s.get(K.editCreates) + "\n" + v.creates.joinToString("\n"), style = TypeScale.caption, color = Ink.bad)
            if (v.resolves.isNotEmpty()) Text(s.get(K.editResolves) + "\n" + v.resolves.joinToString("\n"), style = TypeScale.caption, color = Ink.good)
            if (v.noChange) Text(s.get(K.editNoConflictChange), style = TypeScale.caption, color = Ink.secondary)
            if (v.blocked) Text(s.get(if (v.overriding) K.editOverrideNote else K.editBlockedPublished), style = TypeScale.caption, color = Ink.bad)
            if (v.returnsToDraft) Text(s.get(K.editReturnsToDraft), style = TypeScale.caption, color = Ink.secondary)
            if (v.notifies) Text(s.get(K.editNotifies), style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.s3))
            NField(v.reasonLabel, reason.value, { reason.value = it })
            Spacer(Modifier.height(T.s3))
            PrimaryButton(s.get(K.editSave), busy.value, {
                busy.value = true
                scope.launch { saveEdit(live, d, changes, v, toaster, saved, onDismiss, reason, busy) }
            }, enabled = live.canSave(v, reason.value))
        }
    }
}

/** The absence's kind and note, then the record. */
@Composable
private fun AbsenceForm(live: LiveRoster, s: Strings, assignmentId: String, toaster: Toaster, onDismiss: () -> Unit, recorded: () -> Unit) {
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("ABSENT") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Text(s.get(K.absenceBody), style = TypeScale.caption, color = Ink.secondary)
    ChipRow {
        CountChip(s.get(K.absenceAbsent), null, false, kind.value == "ABSENT") { kind.value = "ABSENT" }
        CountChip(s.get(K.absenceSick), null, false, kind.value == "SICK") { kind.value = "SICK" }
    }
    NField(s.get(K.absenceNote), note.value, { note.value = it }, s.get(K.absenceNoteHint))
    Spacer(Modifier.height(T.s3))
    PrimaryButton(s.get(K.editRecordAbsence), busy.value, {
        busy.value = true
        scope.launch { submitAbsence(live, assignmentId, toaster, onDismiss, recorded, kind, note, busy) }
    })
}

/** Why the nurse holds the assignment, and why the others do not. */
@Composable
private fun ExplainSheet(live: LiveRoster, s: Strings, assignmentId: String, onDismiss: () -> Unit) {
    NSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S8)) {
            Text(s.get(K.whyAssigned), style = TypeScale.heading, color = Ink.primary)
            when (val v = rememberLoad(s, 0, assignmentId) { loadExplain(live, assignmentId) }) {
                Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 28)
                is Load.Failed -> Failed(v, s) { onDismiss() }
                is Load.Ready -> v.value?.let { e ->
                    Text(e.name, Modifier.padding(top = T.s2), style = TypeScale.label, color = Ink.primary)
                    for (r in e.reasons) Text("· " + r.text, style = TypeScale.caption, color = if (r.kind == "NEGATIVE") Ink.bad else Ink.secondary)
                    if (e.excluded.isNotEmpty()) SectionHeader(s.get(K.whyExcluded))
                    for (x in e.excluded) {
                        Text(x.name, Modifier.padding(top = T.s2), style = TypeScale.label, color = Ink.primary)
                        for (r in x.reasons) Text("· " + r.text, style = TypeScale.caption, color = Ink.secondary)
                    }
                }
            }
        }
    }
}
