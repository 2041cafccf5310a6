/*
 * Renders a modal sheet that lists a department's ranked staff and lets the user promote or demote
 * each person to or from team leader. LeadsSheet loads the ranks through rememberLoad and keys
 * that load on a generation counter. Each promote or demote tap goes through the local save
 * helper, which runs the roster write in a coroutine, shows any toast from the answer, and then
 * bumps the counter. While a write is pending, a held snapshot is shown in place of the fetched
 * list.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NChip
import net.zalledor.design.NSheet
import net.zalledor.design.NSpace
import net.zalledor.design.NTheme
import net.zalledor.design.NType
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.Key
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.PositionRank
import net.zalledor.shared.manager.RankRow
import net.zalledor.shared.requests.Answer

@Composable private fun LeadsSheet(roster: HeadRoster, strings: Strings, dept: String, onDismiss: () -> Unit, saved: () -> Unit) {
    // Key for rememberLoad alongside strings and dept; save increments it after every write,
    // whether or not it succeeded, so the ranks are fetched again.
    var generation by remember { mutableIntStateOf(0) }
    val fetched = rememberLoad(strings, generation, dept) { roster.ranks(dept) }
    // When non-null, this list takes precedence over fetched, so the sheet keeps the list it
    // already showed while the write and the reload run.
    var working by remember { mutableStateOf<List<RankRow>?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    // Shows the given list while the write runs, then reloads from the server.
    fun save(list: List<RankRow>, write: suspend () -> Answer) {
        // A second tap during a pending write is dropped here, in addition to the clickable being
        // disabled below.
        if (busy) return
        busy = true
        working = list
        scope.launch {
            val answer = write()
            answer.toast?.let { toaster.show(it) }
            // saved is called only on a successful answer; the toast is shown for either outcome
            // whenever the answer carries one.
            if (answer.ok) saved()
            // These steps run only after write returns, and busy is cleared before generation
            // changes.
            working = null
            busy = false
            generation += 1
        }
    }
    NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // null only while there is no held list and no fetched result, which shows the loading
        // box.
        when (val snap = working ?: fetched) {
            null -> LoadingBox()
            else -> LoadSnapshotCard(snap) { section ->
                Dump("Leads", section = section, immediate = true) {
                    // The count includes only rows ranked TeamLeader, so four rows with one leader
                    // read as the label followed by ": 1".
                    Text(strings[Key.HeadRosterLeadCount] + ": " + snap.filter { it.rank == PositionRank.TeamLeader }.size,
                        style = NType.body(), color = NTheme.colors.fg1)
                    snap.forEach { row ->
                        val isLead = row.rank == PositionRank.TeamLeader
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            NChip(rankLabel(strings, row.rank), colour = if (isLead) net.zalledor.design.NChipColour.Accent else net.zalledor.design.NChipColour.Neutral)
                            Spacer(Modifier.width(NSpace.s2))
                            Text(row.name, style = NType.body(), color = NTheme.colors.fg1, modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(NSpace.s2))
                            // The action and chip colour come from the row's rank at composition:
                            // leaders get demote and the accent chip, and everyone else gets
                            // promote.
                            Text(strings[if (isLead) Key.HeadRosterDemote else Key.HeadRosterPromote],
                                style = NType.caption(true),
                                color = if (busy) NTheme.colors.fg3 else NTheme.colors.accentFg,
                                modifier = Modifier.clickable(enabled = !busy) {
                                    // The current snapshot is held while the write targets this
                                    // row's id.
                                    save(snap) { if (isLead) roster.demote(row.id) else roster.promote(row.id) }
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(NSpace.s3))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Shield, contentDescription = null, tint = NTheme.colors.fg3, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(NSpace.s2))
                    Text(strings[Key.HeadRosterAuditNote], style = NType.caption(), color = NTheme.colors.fg3)
                }
                Spacer(Modifier.height(NSpace.s5))
                // Close only dismisses the sheet; it does not wait on or cancel a pending write.
                NButton(strings[Key.Close], variant = NButtonVariant.Secondary, onClick = onDismiss, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
