/*
 * Renders the scrolling body of a sheet that shows who can lead a roster and lets staff be put in
 * seniority order. It branches on a Load state: a skeleton while loading, a retry view on failure,
 * and on success two sections built from one row list. That list is orderRows when set, otherwise
 * the loaded rows. The numbered leads preview and SeniorityOrderList both read it, and
 * SeniorityOrderList also gets orderRows and reloadKey, so a reorder it stores appears in the
 * preview on the next composition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.LeadsView
import net.zalledor.shared.manager.RankRow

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
