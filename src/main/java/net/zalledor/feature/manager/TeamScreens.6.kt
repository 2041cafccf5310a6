/*
 * Shows ward policies as cards grouped under section headers, each card with its value,
 * description, scheduled changes, chips and a tone-tinted meaning. Inside Page, rememberLoad
 * fetches the policies, and the screen draws a skeleton, a failure view or the groups depending on
 * the load state. Tapping an editable card stores its code in editing, which opens one of two
 * sheets for the department. Saving in a sheet increments reloads, which changes the load key and
 * fetches the policies again, and dismissing clears editing.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.WardRules
import net.zalledor.shared.manager.Workforce

@Composable
fun PoliciesScreen(strings: Strings, workforce: Workforce, rules: WardRules, roster: HeadRoster) {
    // Code of the card whose sheet is open, or null when no sheet shows; remember keeps it across
    // recompositions.
    var editing by remember { mutableStateOf<String?>(null) }
    // Counts saves from either sheet; only the onSaved callbacks increase it.
    var reloads by remember { mutableIntStateOf(0) }
    Page { generation, reload ->
        // Bumping reloads changes the load key so the policies are fetched again.
        val load = rememberLoad(strings, generation + reloads * 1000) { workforce.policies(rules) }
        // Failed receives the reload callback from Page, so retrying goes through Page rather than
        // through reloads.
        when (load) {
            Load.Loading -> LoadingSkeleton(6, 108)
            is Load.Failed -> Failed(load, strings, reload)
            is Load.Ready -> load.value.groups.forEach { group ->
                SectionHeader(group.title)
                Text(
                    group.note, style = TypeScale.caption, color = Ink.secondary,
                    modifier = Modifier.padding(horizontal = T.S1).padding(bottom = T.S3),
                )
                // Only editable cards get an onClick, so tapping any other card leaves editing
                // unchanged.
                group.cards.forEach { card ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.S3),
                        onClick = if (card.editable) {{ editing = card.code }} else null,
                    ) {
                        // The name takes the remaining width, while the value shares the weight
                        // but only takes the space it needs, so a long value wraps instead of
                        // pushing the name out.
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                card.name, style = TypeScale.heading, color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(T.S4))
                            LtrText(card.value, style = TypeScale.label, color = Ink.accent,
                                modifier = Modifier.weight(1f, fill = false))
                            // The edit icon follows the same editable flag as onClick, so only
                            // tappable cards show it.
                            if (card.editable) {
                                Spacer(Modifier.width(T.S2))
                                Icon(NIcons.edit, contentDescription = strings[K.policyEdit],
                                    tint = Ink.quiet, modifier = Modifier.size(16.dp))
                            }
                        }
                        Spacer(Modifier.height(T.S2))
                        Text(card.description, style = TypeScale.caption, color = Ink.secondary)
                        // Scheduled changes, each shown with a pending icon.
                        card.scheduled.forEach { note ->
                            Spacer(Modifier.height(T.S2))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(NIcons.pending, contentDescription = null,
                                    tint = Ink.accent, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(T.S2))
                                Text(note, style = TypeScale.caption, color = Ink.secondary)
                            }
                        }
                        Spacer(Modifier.height(T.S4))
                        // The chips are added in the FlowRow scope, so they wrap onto new lines
                        // with T.S2 gaps.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(T.S2)) {
                            policyCardChips(strings, card, this)
                        }
                        Spacer(Modifier.height(T.S2))
                        // The meaning line is coloured by passing the card's tone to tint.
                        Text(card.meaning, style = TypeScale.caption, color = tint(card.tone))
                    }
                }
            }
        }
        // A nurse's own rules open the nurse rules sheet; other policies open the policy editor.
        val dept = rules.dept
        // A sheet appears only while editing is set and rules.dept is non-null; with no
        // department, a tap sets editing but nothing opens.
        editing?.let { code ->
            if (dept != null) {
                if (WardRules.ownSheet(code)) {
                    // Both sheets share the same callbacks: dismiss clears editing and save bumps
                    // reloads to trigger a refetch.
                    NurseRulesSheet(
                        roster.nurseRules(code, dept), strings,
                        onDismiss = { editing = null },
                        onSaved = { reloads = reloads + 1 },
                    )
                } else PolicyEditorSheet(
                    rules.editor(code, dept), strings,
                    onDismiss = { editing = null },
                    onSaved = { reloads = reloads + 1 },
                )
            }
        }
    }
}
