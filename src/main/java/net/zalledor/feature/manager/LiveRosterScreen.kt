/*
 * Helpers for a manager's live roster screen that call the roster backends and write results into
 * Compose state. loadLiveData reads the period from state at call time. The LiveData it returns
 * supplies the scheduleId that shareSubjectFor stores. GenerationCollector turns flow emissions
 * into a counter that observers can watch. VersionsScreen lists a schedule's versions; tapping an
 * older one shows what the newest changed against it.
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

/** Load the live roster for one department and the selected period. */
private suspend fun loadLiveData(roster: LiveRoster, dept: String, periodState: MutableState<String>): LiveData =
    roster.load(dept, periodState.value)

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
