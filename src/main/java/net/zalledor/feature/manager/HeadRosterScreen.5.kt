/*
 * Renders a VariableView as a column of bullets: each rule first, then an optional pending entry,
 * then an empty-state notice. Taps never navigate here; they hand a route string to the caller's
 * onOpen.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.VariableView

// Draws the variable rules list: one bullet per rule with its chips and text,
// then the pending rule and the empty-state notice.
@Composable
private fun VariableRules(view: VariableView, onOpen: (String) -> Unit, strings: Strings) {
    view.items.forEach { item ->
        Bullet(onClick = item.route?.let { route -> { onOpen(route) } }) {
            Column {
                Text(item.name, style = TypeScale.label, color = Ink.primary)
                Spacer(Modifier.height(T.s1))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusChip(item.kindText)
                    // The spacer sits inside the null check, so a rule without a shift code leaves
                    // no trailing gap after its status chip.
                    item.shiftCode?.let {
                        Spacer(Modifier.width(T.s2))
                        ShiftChip(it)
                    }
                }
                Spacer(Modifier.height(T.s1))
                // The rule line is always laid out left to right.
                LtrText(item.line, style = TypeScale.caption, color = Ink.quiet)
            }
        }
    }
    view.pending?.let { pending ->
        Bullet(onClick = view.pendingRoute?.let { route -> { onOpen(route) } }) {
            Text(pending, style = TypeScale.label, color = Ink.warn)
        }
    }
    // The empty flag is read from the view rather than derived from items here, so the notice
    // follows whatever the view reports.
    if (view.empty) {
        Bullet(onClick = null) {
            Text(strings.get(K.temporaryEmptyTitle), style = TypeScale.body, color = Ink.quiet)
        }
    }
}
