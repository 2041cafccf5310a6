/*
 * Helpers for a manager's live roster screen that call the roster backends and write results into
 * Compose state. loadLiveData reads the period from state at call time. The LiveData it returns
 * supplies the scheduleId that shareSubjectFor stores. GenerationCollector turns flow emissions
 * into a counter that observers can watch.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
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
    shareState.value = ShareSubject(dept = dept, title = roster.wardName(dept), scheduleId = d.scheduleId)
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
