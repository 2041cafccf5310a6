/*
 * Builds pieces of the head roster hub. The next-roster card shows a title that depends on whether
 * the roster is built, then its date range, a status chip and, for built rosters only, a hint,
 * with an arrow icon on the right. A one-line label names the check action. A plain handler sets
 * two Compose state flags, so readers of those states recompose when it runs.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.NextRoster
import net.zalledor.shared.manager.RosterSetup

@Composable
private fun ColumnScope.generateBlockLambda7(
    strings: Strings,
    roster: NextRoster,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this column all width left after the 16.dp icon, which keeps the icon
        // pinned to the row's end.
        Column(Modifier.weight(1f)) {
            // A built roster shows the preview title and an unbuilt one the continue title.
            Text(
                text = if (roster.built) {
                    strings.get(K.rosterHubPreview)
                } else {
                    strings.get(K.rosterHubContinue)
                },
                style = TypeScale.label,
                color = Ink.primary,
            )
            Spacer(Modifier.height(T.s1))
            LtrText(
                text = roster.range,
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            Spacer(Modifier.height(T.s2))
            StatusChip(label = roster.stateLabel)
            // The hint and its spacer are added only when built is true, so an unbuilt card is
            // shorter.
            if (roster.built) {
                Spacer(Modifier.height(T.s2))
                Text(
                    text = strings.get(K.rosterHubPreviewHint),
                    style = TypeScale.caption,
                    color = Ink.quiet,
                )
            }
        }
        // A null content description leaves the icon out of accessibility output; the title text
        // carries the meaning.
        Icon(
            imageVector = NIcons.Next,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Ink.quiet,
        )
    }
}

@Composable
private fun RowScope.generateBlockLambda9(
    strings: Strings,
) {
    // The RowScope receiver means this is called inside a Row, though no row modifiers are used.
    Text(strings.get(K.rosterCheck), style = TypeScale.label)
}

// Clears the first flag and stores whether the roster is ready for the given setup.
private fun generateBlockLambda12_0(
    current: HeadRoster,
    staff: RosterSetup,
    namesError: MutableState<Boolean>,
    datesError: MutableState<Boolean>,
) {
    // The names flag is cleared before ready is called, so it ends false even if that call throws.
    namesError.value = false
    datesError.value = current.ready(staff)
}
