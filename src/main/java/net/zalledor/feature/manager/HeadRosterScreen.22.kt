/*
 * Lays out the action buttons of one roster tile inside a flow row and routes each click one of
 * three ways. A click either sets a caller-owned boolean state to true, starts a PDF export in the
 * supplied coroutine scope, or hands a route string to onNavigate. The edit and withdraw buttons
 * appear only for upcoming tiles.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile

// Builds the action buttons of a roster tile and the helpers that open its links.
private class HeadRosterTileActions(
    private val scope: CoroutineScope,
    private val text: String,
    private val roster: HeadRoster,
    private val tile: RosterTile,
    private val onNavigate: (String) -> Unit,
    private val state1: MutableState<Boolean>,
    private val strings: Strings,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<Boolean>,
) {
    /**
     * As a FlowRowScope extension, this can only be called from a FlowRow's content, where the
     * buttons wrap as space requires.
     */
    @Composable
    fun FlowRowScope.tileActions() {
        TonalButton(
            onClick = { state1.value = true },
        ) { Text(strings[K.equalActionTitle], style = TypeScale.label) }
        TonalButton(
            onClick = { scope.launch { exportPdf(text, roster, tile, state2) } },
        ) { Text(strings[K.rosterHubActionPdf], style = TypeScale.label) }
        // Shown for every tile, whether or not it is upcoming.
        DutyRotaButton(roster.dutyRota, tile.id)
        if (tile.upcoming) {
            TonalButton(onClick = { openWardPeriod(onNavigate, tile) }) {
                Text(
                    strings[K.rosterHubActionEditUpcoming],
                    style = TypeScale.label,
                )
            }
        }
        if (tile.upcoming) {
            // Withdrawing is only possible while the tile allows it; the label is dimmed otherwise.
            TonalButton(
                onClick = { state3.value = true },
                enabled = tile.canWithdraw,
            ) {
                Text(
                    strings[K.rosterHubActionWithdraw],
                    style = TypeScale.label,
                    color = if (tile.canWithdraw) Ink.bad else Ink.quiet,
                )
            }
        }
    }
}

private fun openWardPeriod(
    onNavigate: (String) -> Unit,
    tile: RosterTile,
) {
    // The route carries the tile's periodStart as the period query value.
    onNavigate(
        "/m/ward?period=${tile.periodStart}"
    )
}

private fun openVersions(
    onNavigate: (String) -> Unit,
    tile: RosterTile,
) {
    // For a tile with id 42 this navigates to "/m/schedule/42/versions".
    onNavigate("/m/schedule/${tile.id}/versions")
}
