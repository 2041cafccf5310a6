/*
 * Shows the head's schedule screen for the roster's department, with a toggle between a create
 * part and an approved part. The local state picks the part to show and drives pull-to-refresh. If
 * the roster has no department, the screen shows a locked empty state instead. Otherwise, a pull
 * bumps a counter that is passed to whichever part is shown.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.schedule.RosterPdf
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
