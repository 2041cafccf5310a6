/*
 * Builds the inner row of the next-roster request button, taking its label from the Strings lookup
 * by key.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** Content of the next-roster request button: an add icon, a small gap and the label. */
@Composable
private fun RowScope.nextRosterEntryContent(strings: Strings) {
    // A null content description makes accessibility services skip the icon, so the label text
    // carries the meaning.
    Icon(NIcons.add, null, Modifier.size(18.dp))
    Spacer(Modifier.width(T.s2))
    // The enclosing row places these children left to right in call order, so the label comes
    // last.
    Text(
        strings.get(K.requestForNextRoster),
        style = TypeScale.label,
    )
}
