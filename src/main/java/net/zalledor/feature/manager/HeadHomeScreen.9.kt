/*
 * Provides two private composables for the manager home screen: an inline leader row of star,
 * label and name, and a bottom sheet that renders a ShortView. The sheet is a pure function of the
 * view it gets, and its dismissal and roster navigation are left to the caller through onDismiss
 * and openRoster. Strings supplies only the button text.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ShortView

@Composable
private fun Leader(label: String, name: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes the star decorative, so accessibility services skip it
        // and read the texts beside it.
        Icon(NIcons.Star, contentDescription = null, tint = Ink.warn, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(T.s2))
        // The colon and space are appended here, so callers pass the bare label.
        Text("$label: ", style = TypeScale.caption, color = Ink.secondary)
        Text(name, style = TypeScale.label, color = Ink.primary)
    }
}

/** One short shift at a glance: its header, what's missing and any offer made. */
@Composable
private fun ShortSheet(view: ShortView, strings: Strings, onDismiss: () -> Unit, openRoster: () -> Unit) {
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s6)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShiftChip(view.code)
                Spacer(Modifier.width(T.s3))
                Text(view.header, style = TypeScale.label, color = Ink.secondary)
            }
            Spacer(Modifier.height(T.s4))
            Text(view.title, style = TypeScale.title, color = Ink.bad)
            // When offer is null, both its spacer and its text are skipped, so no gap is left
            // below the title.
            view.offer?.let {
                Spacer(Modifier.height(T.s2))
                Text(it, style = TypeScale.label, color = Ink.good)
            }
            Spacer(Modifier.height(T.s3))
            // Each need is drawn as its own padded line in list order, and an empty list adds
            // nothing between the fixed spacers.
            view.needs.forEach { Text(it, style = TypeScale.body, color = Ink.primary, modifier = Modifier.padding(bottom = T.s2)) }
            Spacer(Modifier.height(T.s4))
            // The button label is looked up through strings by key each time the sheet recomposes.
            PrimaryButton(strings.get(K.homeHeadOpenRoster), false, openRoster)
        }
    }
}
