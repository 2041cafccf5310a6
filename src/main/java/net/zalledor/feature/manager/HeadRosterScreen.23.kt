/*
 * Builds the sheet content for a roster tile and starts a tile's action in a coroutine. tileSheet
 * shows a heading, the tile's range and an intro caption. It then loads the tile's figures through
 * rememberLoad and shows a table, a skeleton or a failure view. launchTileAction only starts
 * runTileAction on the given scope, so that scope's lifetime bounds the action.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.FiguresView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile

/** Tile figures view shown on a sheet: the figures table of the tile's range. */
@Composable
private fun ColumnScope.tileSheet(
    strings: net.zalledor.shared.l10n.Strings,
    tile: RosterTile,
    roster: HeadRoster,
) {
    // The column scrolls so a long figures table still fits the sheet, and the bottom padding
    // keeps space below its last row.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5).padding(bottom = T.S8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(strings.get(K.equalActionTitle), style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S1))
        LtrText(tile.range, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S1))
        Text(strings.get(K.equalIntro), style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S4))
        // Retry counter: bumping it after a failure makes the load run again.
        var tileRetry by remember { mutableIntStateOf(0) }
        // strings, tileRetry and tile.id are passed as the load's keys, so a failed load followed
        // by a retry moves tileRetry from 0 to 1 and changes the keys.
        val tileState: Load<FiguresView> =
            rememberLoad(strings, tileRetry, tile.id) { loadTileFigures(roster, tile) }
        // Each load state maps to one view: Ready passes the loaded value to FiguresTable, Loading
        // shows a four-row skeleton, and Failed offers a retry that bumps tileRetry.
        when (val s = tileState) {
            is Load.Ready -> FiguresTable(strings, s.value)
            Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 28)
            is Load.Failed -> Failed(s, strings, retry = { tileRetry += 1 })
        }
    }
}

/** Runs the tile action on [scope]; [onDone] is handed on to it. */
private fun launchTileAction(
    scope: CoroutineScope,
    roster: HeadRoster,
    tile: RosterTile,
    toaster: Toaster,
    onDone: () -> Unit,
) {
    // The call returns at once, and runTileAction runs inside scope, so cancelling that scope also
    // cancels the action.
    scope.launch { runTileAction(roster, tile, toaster, onDone) }
}
