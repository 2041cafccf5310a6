/*
 * Draws the manager's coverage screen (the checkable ChoiceRow it uses stands in DeskScreens.kt).
 * CoverageScreen gets the department in use and its wards from WithWard, loads that department's period rows, and
 * shows them on the first tab of a TabPage, with recent approvals on the other tab. Three pieces
 * of remembered state tie the parts together: the loaded rows, whether the bottom sheet is open,
 * and the ward picked in that sheet. The sheet is a two-step flow: picking a ward switches it to a
 * date-and-resource form, and the form's button closes the sheet and clears the pick.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.PeriodRow

@Composable
fun CoverageScreen(
    o: Oversight, c: Coverage, s: Strings,
    active: String?, onPick: (String) -> Unit, onBack: (() -> Unit)?,
) {
    // Everything below runs in WithWard's content lambda, which provides the department in use and
    // its list of wards.
    WithWard(o, s, s.get(K.coverageTitle), active) { dept, wards ->
        var selectedWard by remember { mutableStateOf<String?>(null) }
        var periodRows by remember { mutableStateOf<List<PeriodRow>>(emptyList()) }
        var showSheet by remember { mutableStateOf(false) }
        // Keyed on dept, so a department change cancels any running load and starts a new one; the
        // old rows stay on screen until loadCoverageRows returns.
        LaunchedEffect(dept) { periodRows = loadCoverageRows(c, dept) }
        // The ward switcher in the header lets the user change department through onPick; the
        // content lambda gets the selected tab index, with tab 0 being the coverage grid.
        TabPage(s.get(K.coverageTitle), onBack, s, { WardSwitcher(s, wards, dept, onPick) }) { tabIdx, tabBack ->
            when (tabIdx) {
                0 -> {
                    val grid = periodRows
                    // An empty list shows the loading message both before the first load finishes
                    // and when the load returns no rows.
                    if (grid.isEmpty()) {
                        NEmptyState(s.get(K.authorizationLoading), modifier = Modifier.padding(top = T.s6))
                    } else {
                        NCard(padding = PaddingValues(T.s4)) {
                            NSectionLabel(s.get(K.coverageTitle))
                            Spacer(Modifier.height(T.s2))
                            CoverageGrid(grid, s, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(T.s3))
                            // Clearing selectedWard before opening makes the sheet always start at
                            // the ward-pick step, even if an earlier pick was left over.
                            NGhostButton(
                                label = s.get(K.approveEnablePeriodTitle),
                                icon = NIcons.send,
                                onClick = { selectedWard = null; showSheet = true },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                else -> {
                    // Any tab other than 0 lists recent approvals read from the catalogue provided
                    // through composition, not from the loaded coverage rows.
                    val cat = LocalNeneCatalogue.current
                    val recent = NeneData.recentApprovals(cat)
                    if (recent.isEmpty()) {
                        NEmptyState(s.get(K.authorizationZeroTitle), modifier = Modifier.padding(top = T.s6))
                    } else {
                        recent.forEach { item ->
                            NCard(padding = PaddingValues(T.s4)) {
                                NText(item.ward, style = TypeScale.titleSerif)
                                Spacer(Modifier.height(2.dp))
                                NText(item.items, style = TypeScale.meta, color = Ink.primary)
                                // Requester, date and the deps value are joined on one meta line
                                // with middle dots.
                                NText("${item.requester} · ${item.date} · ${item.deps}", style = TypeScale.meta, color = Ink.tertiary)
                            }
                            Spacer(Modifier.height(T.s3))
                        }
                    }
                }
            }
        }
        if (showSheet) {
            // Remembered without keys, so the sheet keeps one dismiss callback across recompositions.
            val closeCoverageSheet = remember { { showSheet = false } }
            NSheet(closeCoverageSheet) {
                // Reads the same state as the grid, so the wards offered here are the ones the
                // grid shows.
                val rows = periodRows
                // selectedWard chooses the step: null shows the ward list, and any ward shows the
                // period form for that ward.
                if (selectedWard == null) {
                    NText(s.get(K.stampSelectWardTitle), style = TypeScale.titleSerif)
                    NText(s.get(K.stampSelectWardHelp), style = TypeScale.label)
                    Spacer(Modifier.height(T.s3))
                    val pickedWard = selectedWard
                    // Tapping a row stores its ward, which recomposes the sheet into the form
                    // step.
                    rows.forEach { row ->
                        ChoiceRow(icon = if (pickedWard == row.ward) NIcons.subActive else NIcons.subOff, label = row.ward, selected = pickedWard == row.ward, onClick = { selectedWard = row.ward })
                    }
                } else {
                    NText(s.get(K.approvePeriodTitle), style = TypeScale.titleSerif)
                    NText("${selectedWard}", style = TypeScale.label)
                    NText(s.get(K.approvePeriodHelp), style = TypeScale.label)
                    Spacer(Modifier.height(T.s3))
                    // These values are remembered inside the form branch, so they are dropped and
                    // start empty whenever the sheet returns to the ward step or closes.
                    var fromValue by remember { mutableStateOf("") }
                    screenInstrumentField(s.get(K.fieldFrom), "FROM", fromValue, onChange = { fromValue = it }, hint = s.get(K.longDateHint))
                    Spacer(Modifier.height(T.s2))
                    var toValue by remember { mutableStateOf("") }
                    screenInstrumentField(s.get(K.fieldTo), "TO", toValue, onChange = { toValue = it }, hint = s.get(K.longDateHint))
                    Spacer(Modifier.height(T.s2))
                    var idsValue by remember { mutableStateOf("") }
                    screenInstrumentField(s.get(K.additionalResourceTitle), "SQI", idsValue, onChange = { idsValue = it }, hint = s.get(K.resourceGuidHint))
                    Spacer(Modifier.height(T.s3))
                    // Closes the sheet and resets the pick, so the next opening starts again at
                    // the ward choice.
                    NButton(label = s.get(K.approveEnableButton), icon = NIcons.check, onClick = { showSheet = false; selectedWard = null }, loading = false, fullWidth = true)
                }
            }
        }
    }
}
