/*
 * Renders the manager's roster-generation block: a card for the current roster gate, a button that
 * opens the clash and understaffing check, the create-roster action, and an optional ward-setup
 * link. The create button stays disabled until roster.ready(setup) is true. That readiness is read
 * again each time the check sheet is dismissed, and again whenever setup.fingerprint changes.
 * Every route is passed to the navigate callback as a plain string.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterSetup

// ── Generate ──────────────────────────────────────────────────────────────

/** The Generate block. */
@Composable
private fun GenerateBlock(roster: HeadRoster, strings: Strings, dept: String, setup: RosterSetup, navigate: (String) -> Unit) {
    // Set only by the check button and cleared only by the sheet's onDismiss; while true,
    // CheckSheet is composed at the end of the block.
    var auditOpen by remember { mutableStateOf(false) }
    // Keyed on setup.fingerprint, so a changed setup drops the earlier acknowledgement and starts
    // again from roster.ready(setup); with an unchanged fingerprint the value survives
    // recomposition.
    var auditAcknowledged by remember(setup.fingerprint) { mutableStateOf(roster.ready(setup)) }

    // The gate the branch created — a present built schedule opens; a reserved no-built
    // gate resumes the generation workspace; a fresh affordance renders no card.
    val next = setup.next
    SectionHeader(strings.get(K.createRoster))
    // Either flag shows the card, and neither shows nothing. A built gate routes to its schedule
    // by scheduleId, for example "/m/schedule/42", while a planning-only gate goes back to
    // "/m/generate".
    if (next.built || next.planning) {
        NCard(startRule = Ink.accent, onClick = { navigate(if (next.built) "/m/schedule/${next.scheduleId}" else "/m/generate") }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(40.dp).clip(T.Shapes.md).background(T.Accent.tint), contentAlignment = Alignment.Center) {
                    Icon(NIcons.schedule, contentDescription = null, tint = T.Accent.ink, modifier = Modifier.size(20.dp))
                }
                Column(Modifier.weight(1f)) {
                    // A null displayLabel is shown as a dash, so the card keeps its height.
                    Text(next.displayLabel ?: "—", style = TypeScale.blockTitle, color = Ink.primary)
                    Text(strings.get(K.rosterGateOpen), style = TypeScale.caption, color = Ink.quiet)
                }
                Icon(NIcons.chevron, contentDescription = null, tint = Ink.ghost)
            }
        }
        Spacer(Modifier.height(T.s3))
    }

    // "Check clash & understaffing" — an icon button.
    TonalButton(onClick = { auditOpen = true }, modifier = Modifier.fillMaxWidth().height(T.hPrimary)) {
        Icon(NIcons.warning, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(strings.get(K.auditClash), style = TypeScale.button)
    }

    Spacer(Modifier.height(T.s3))
    // Enabled follows auditAcknowledged, so the generate route is reachable from here only once
    // the roster reads as ready.
    PrimaryButton(strings.get(K.createRoster), false, onClick = { navigate("/m/generate") }, enabled = auditAcknowledged)
    // The caption appears only while the button is disabled, telling the user why it is inactive.
    if (!auditAcknowledged) {
        Spacer(Modifier.height(T.s2))
        Text(strings.get(K.createRosterDisabled), style = TypeScale.caption, color = Ink.quiet, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
    // The setup link below is drawn only when HeadRoster.openable returns a non-null route, and it
    // navigates to that returned route rather than the literal.
    Spacer(Modifier.height(T.s4))
    // The ward-setup route the hub owns — divided from the generate action.
    HeadRoster.openable("/m/roster/setup")?.let { setupRoute ->
        TextButton(onClick = { navigate(setupRoute) }, modifier = Modifier.fillMaxWidth()) {
            Icon(NIcons.settings, contentDescription = null, modifier = Modifier.size(18.dp), tint = Ink.quiet)
            Spacer(Modifier.width(T.s2))
            Text(strings.get(K.rosterHubWardSetup), style = TypeScale.label, color = Ink.quiet)
        }
    }
    Spacer(Modifier.height(T.s6))

    // Dismissal re-reads roster.ready(setup) before closing. If the check left the roster not
    // ready, the create button stays disabled.
    if (auditOpen) CheckSheet(roster = roster, strings = strings, dept = dept, setup = setup, onDismiss = { auditAcknowledged = roster.ready(setup); auditOpen = false }, navigate = navigate)
}
