/*
 * Shows a head desk's staff leave list and holds helpers for a substitute sheet's selection and
 * submission. StaffLeaveScreen reads desk.leaveDept: if it is null the screen shows Forbidden,
 * otherwise it shows a pull-to-refresh list loaded through rememberLoad. A single integer counter
 * drives every reload: resuming the screen, pulling down and pressing retry all bump it, and the
 * new key makes rememberLoad fetch again. Removing an entry only navigates to a delete route, and
 * the bump on resume refreshes the list when the user comes back.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NScreen
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Candidate
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.UrgentView

/** 切换候选人的勾选：已选就移除，否则加入。 */
private fun substituteSheetToggle(candidate: Candidate, state: MutableState<Set<String>>) =
    substituteSheetLambda6(
        state,
        if (substituteSheetLambda5(state).contains(candidate.employeeId))
            substituteSheetLambda5(state) - candidate.employeeId
        else
            substituteSheetLambda5(state) + candidate.employeeId,
    )

/**
 * The parameters s, view, toaster, onDone and onClose are passed unchanged to
 * substituteSheetCoroutine, so when the callbacks fire is decided there.
 */
private fun substituteSheetLaunch(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    desk: HeadDesk,
    s: String,
    view: UrgentView,
    toaster: Toaster,
    onDone: () -> Unit,
    onClose: () -> Unit,
    state1: MutableState<Set<String>>,
) {
    // This runs synchronously before the launch, so the update to state happens before any step of
    // the coroutine, which gets this same boolean state along with the selection set state1.
    substituteSheetLambda9(state, true)
    scope.launch { substituteSheetCoroutine(desk, s, view, toaster, onDone, onClose, state1, state) }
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
            // example, when the counter goes from 2 to 3, loadStaffLeaves(dept) runs again.
            val load = rememberLoad(s, reload.intValue, arrayOf(dept)) { desk.loadStaffLeaves(dept) }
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
                // Retry bumps the same counter as the pull gesture, so both reload the same way.
                ScreenState(load, s, onRetry = { reload.intValue++ }) { list ->
                    if (list.isEmpty()) {
                        Empty(s.get(K.staffLeaveEmpty))
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Keying by id keeps each row's identity across reloads. LazyColumn
                            // requires the keys to be unique, so two entries with the same id
                            // would fail.
                            items(list, key = { it.id }) { r ->
                                NCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                            Column(Modifier.weight(1f)) {
                                                Text(r.name, style = MaterialTheme.typography.bodyMedium)
                                                Text(
                                                    "${r.dateFrom} → ${r.dateTo}  ·  ${r.reason}",
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                            // Deleting happens on another screen reached through
                                            // the route with r.id. When the user returns, the
                                            // screen resumes and the list reloads.
                                            NButton(s.get(K.remove), onClick = {
                                                open("${Route.STAFF_LEAVE_DELETE}/${r.id}")
                                            }, variant = NButtonVariant.Danger)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
