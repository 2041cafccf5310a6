/*
 * Renders the leave entries of a VariableView as a column of bullets, each with a title, a range
 * and a status chip, and falls back to a localized placeholder line when there are no entries.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.VariableView

// Lists the leave bullets of the view, or an empty-state line when there are none.
@Composable
private fun VariableRules(view: VariableView, strings: Strings) {
    // Bullets keep the order of view.leaves.
    view.leaves.forEach { leave ->
        Bullet(null) {
            Column {
                Text(leave.title, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.height(T.s1))
                LtrText(leave.range, TypeScale.caption, Ink.secondary)
                Spacer(Modifier.height(T.s1))
                // The chip is Ink.good when leave.approved is true and Ink.warn otherwise.
                StatusChip(leave.chip, if (leave.approved) Ink.good else Ink.warn)
            }
        }
    }
    // This runs after the loop, so an empty list shows only this placeholder, and any entry at all
    // hides it.
    if (view.leaves.isEmpty()) {
        Bullet(null) {
            Text(strings.get(K.rosterHubLeavesNone), color = Ink.quiet, style = TypeScale.body)
        }
    }
}
