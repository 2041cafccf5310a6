/*
 * Draws one roster tile's contents straight into the column scope the caller passes in, instead of
 * opening a layout of its own. The action row is handed to TileActions along with the coroutine
 * scope, the roster and the three mutable states, which this function only forwards and never
 * reads. The edit and version buttons hand the tile and the onOpen callback on to editTile and
 * showVersions.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile
import kotlinx.coroutines.CoroutineScope

/**
 * Body of a roster tile card: the range, the day and week lines with a progress bar,
 * the action rows and the withdrawal reason.
 */
@Composable
fun TileBody(tile: RosterTile, scope: CoroutineScope, label: String, roster: HeadRoster, onOpen: (RosterTile) -> Unit, actionState: MutableState<*>, strings: Strings, dialogState: MutableState<*>, progressState: MutableState<*>, columnScope: ColumnScope) {
    // Applying the caller's ColumnScope means every element below stacks in that column, so any
    // padding or alignment comes from the caller.
    columnScope.apply {
            LtrText(
                text = tile.range,
                style = TypeScale.label,
                color = Ink.primary,
            )
            // The day line, week line and progress bar appear only when both lines are non-null,
            // so a tile with just one of them shows none of the three.
            if (tile.dayLine != null && tile.weekLine != null) {
                Spacer(Modifier.height(T.s2))
                // The non-null assertions on this line and the next depend on the check above.
                Text(tile.dayLine!!, style = TypeScale.body, color = Ink.secondary)
                Text(tile.weekLine!!, style = TypeScale.body, color = Ink.secondary)
                Spacer(Modifier.height(T.s2))
                // The lambda reads tile.progress when the bar is drawn, and the bar expects a
                // fraction from 0 to 1.
                LinearProgressIndicator(
                    progress = { tile.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(T.s1)
                        .clip(CircleShape),
                    color = Ink.accent,
                    trackColor = Ink.line,
                )
            }
            // This gap is always added, even when the progress section is skipped.
            Spacer(Modifier.height(T.s3))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(T.s2),
                verticalArrangement = Arrangement.spacedBy(T.s2),
            ) {
                // Passing this FlowRow's scope lets TileActions place its buttons in this wrapping
                // row.
                TileActions(scope, label, roster, tile, onOpen, actionState, strings, dialogState, progressState, this)
            }
            if (tile.current) {
                // Edit and version history for the current roster.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(T.s2),
                    modifier = Modifier.padding(top = T.s2),
                ) {
                    TonalButton(onClick = { editTile(onOpen, tile) }) {
                        Text(strings[K.rosterHubActionEdit], style = TypeScale.label)
                    }
                    TonalButton(onClick = { showVersions(onOpen, tile) }) {
                        Text(strings[K.rosterHubActionVersions], style = TypeScale.label)
                    }
                }
            }
            // When withdrawWhy is null, both the spacer and the caption are left out, so no extra
            // gap remains at the bottom.
            tile.withdrawWhy?.let {
                Spacer(Modifier.height(T.s2))
                Text(it, style = TypeScale.caption, color = Ink.secondary)
            }
    }
}
