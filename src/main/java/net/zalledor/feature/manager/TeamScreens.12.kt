/*
 * Shows the signed-in user's deputy windows and ends a chosen window in the background.
 * deputyScreenContent loads the windows through rememberLoad and shows a skeleton, a failure view,
 * an empty state or one card per window. Its buttons only write the shared states (`selected` and
 * `appointVisible`) that the caller hands in. deputyWindowAction ends a window on a coroutine and
 * then bumps the same reload counter, which changes the load key and refetches the list.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyWindow

/**
 * A null uid shows the no-staff empty state and skips loading entirely, so `deputy.listWindows` is
 * only called with a non-null uid.
 */
@Composable
private fun ColumnScope.deputyScreenContent(
    currentUserUid: String?, strings: Strings, deputy: Deputy,
    reloadCount: MutableIntState, selected: MutableState<DeputyWindow?>, appointVisible: MutableState<Boolean>,
    generation: Int, onReload: () -> Unit,
) {
    if (currentUserUid == null) {
        EmptyState(strings[K.noStaff], icon = NIcons.building)
    } else {
        Text(strings[K.settingsHeadDeputyIntro], style = TypeScale.body, color = Ink.primary)
        Spacer(Modifier.height(T.s5))
        // The local reload counter is folded into the load key so that ending a window refetches the list.
        val deputyLoad = rememberLoad(strings, generation + reloadCount.intValue * 1000, currentUserUid) {
            // With generation 3 and two ended windows, the key is 3 + 2 * 1000 = 2003, so each
            // bump of the counter yields a new key.
            deputy.listWindows(currentUserUid)
        }
        when (val s = deputyLoad) {
            Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 84)
            is Load.Failed -> Failed(s, strings, onReload)
            is Load.Ready -> {
                // An empty list still reaches the appoint button below, because only this branch
                // is replaced by the empty state.
                if (s.value.isEmpty()) {
                    EmptyState(strings[K.settingsHeadDeputyNone],
                        strings[K.settingsHeadDeputyNoneBody])
                } else {
                    s.value.forEach { w ->
                        NCard(Modifier.padding(bottom = T.s3)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(w.name, style = TypeScale.heading, color = Ink.primary)
                                    Spacer(Modifier.height(T.s1))
                                    LtrText(w.range, style = TypeScale.caption, color = Ink.secondary)
                                }
                                Spacer(Modifier.width(T.s3))
                                StatusChip(w.state, if (w.running) Ink.good else Ink.secondary)
                            }
                            Spacer(Modifier.height(T.s3))
                            // Clicking only records the window in `selected`; ending it is left to
                            // whatever code observes that state.
                            TextButton(onClick = { selected.value = w }, modifier = Modifier.align(Alignment.End)) {
                                Text(strings[K.settingsHeadDeputyEnd], style = TypeScale.label)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(T.s3))
                // This button sits inside the Ready branch, so it is hidden while loading or after
                // a failure.
                PrimaryButton(strings[K.settingsHeadDeputyAppoint], false, onClick = { appointVisible.value = true })
            }
        }
    }
}

/**
 * The counter passed as `reload` must be the same one given to deputyScreenContent as
 * `reloadCount` for the list to refetch.
 */
private fun deputyWindowAction(
    scope: CoroutineScope,
    deputy: Deputy,
    currentUserUid: String?,
    window: DeputyWindow,
    toaster: Toaster,
    reload: MutableIntState,
) {
    scope.launch {
        // A missing uid exits before any toast or reload.
        if (currentUserUid == null) return@launch
        // Any exception from `end` is captured by runCatching, so the toast and the reload below
        // run whether or not the call succeeded.
        runCatching { deputy.end(currentUserUid, window.id) }
        toaster.show("تم إنهاء الإنابة")
        reload.intValue++
    }
}
