/*
 * Renders one urgent item of the manager home screen as a tappable card, choosing its accent,
 * chip, offer text or substitute button and trailing arrow from the fields of an UrgentView.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Tint
import net.zalledor.shared.manager.UrgentView

// Card for one urgent item: tone colour, optional shift chip, title and subtitle,
// the offer line or a find-substitute button, and a trailing icon when it can be opened.
@Composable
private fun UrgentCard(
    view: UrgentView,
    strings: Strings,
    onOpen: () -> Unit,
    onFind: () -> Unit,
) {
    // Only the bad and warn tones get an accent colour; any other tone leaves it null, so the card
    // is drawn without one.
    val accent = when (view.tone) {
        Tint.bad -> Ink.bad
        Tint.warn -> Ink.warn
        else -> null
    }
    // The card only opens when there is a shortcut or a route to follow.
    val clickable = view.short != null || view.route != null
    // When neither short nor route is set, takeIf yields null, so NCard receives no click handler
    // at all rather than a handler that does nothing.
    NCard(startRule = accent, onClick = onOpen.takeIf { clickable }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            view.shiftCode?.let { code ->
                ShiftChip(code)
                Spacer(Modifier.width(T.s3))
            }
            // Weight 1 gives the text column all width left after the chip and the arrow, so long
            // titles wrap inside it instead of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(view.title, style = TypeScale.label, color = Ink.primary, maxLines = 2)
                // An empty subtitle skips both the text and its spacer, so no blank gap appears
                // under the title.
                if (view.sub.isNotEmpty()) {
                    Spacer(Modifier.height(T.s1))
                    Text(view.sub, style = TypeScale.caption, color = Ink.secondary, maxLines = 2)
                }
                // The offer line or the substitute button appears only for items tied to a shift.
                // With a shift code and no offer line, the button calls onFind.
                if (view.shiftCode != null) {
                    Spacer(Modifier.height(T.s2))
                    val offerLine = view.offerLine
                    if (offerLine != null) {
                        Text(
                            offerLine, style = TypeScale.caption, color = Ink.good,
                        )
                    } else {
                        TonalButton(onClick = onFind) {
                            Text(strings[K.onDutyFindSubstitute], style = TypeScale.label)
                        }
                    }
                }
            }
            // This repeats the clickable test, so the arrow appears exactly when the card responds
            // to taps.
            if (view.short != null || view.route != null) {
                Spacer(Modifier.width(T.s2))
                Icon(NIcons.Next, null, modifier = Modifier.size(18.dp), tint = Ink.secondary)
            }
        }
    }
}
