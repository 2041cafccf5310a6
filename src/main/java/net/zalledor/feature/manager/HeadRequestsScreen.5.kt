/*
 * Draws a request's details as one card from a FactsView, showing each optional field (status, who
 * line, rows, note, decision reason) only when it is present. Each element adds its spacer above
 * itself, so a field that is absent leaves no gap of its own. A separate helper draws one tinted
 * icon beside body text.
 */
package net.zalledor.feature.manager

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.FactsView

// Card with the request's status, the who line, the listed rows, the note and
// the admin decision reason.
@Composable
private fun Facts(strings: Strings, view: FactsView) {
    NCard {
        // The chip colour comes from view.tone through tint. A null status draws nothing, but the
        // s3 spacer above the who line still appears.
        view.status?.let { StatusChip(it, tint(view.tone)) }
        // An empty who string is skipped just as a missing one would be.
        if (view.who.isNotEmpty()) {
            Spacer(Modifier.height(T.s3))
            Text(text = view.who, color = Ink.primary, style = TypeScale.heading)
        }
        // Each row gets an s2 gap above it, and an empty list draws no rows.
        view.lines.forEachIndexed { index, line ->
            Spacer(Modifier.height(T.s2))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the first row carries the duty code chip.
                if (index == 0) {
                    // With a null code, the first row shows text only, the same as the rows after
                    // it.
                    view.code?.let {
                        ShiftChip(it)
                        Spacer(Modifier.width(T.s3))
                    }
                }
                LtrText(line, TypeScale.body, Ink.primary)
            }
        }
        // Unlike who and reason, an empty note still draws, together with its spacer.
        view.note?.let {
            Spacer(Modifier.height(T.s3))
            Text(text = it, color = Ink.primary, style = TypeScale.body)
        }
        // A null or empty reason hides both the localized label and the text, so a label never
        // appears without a reason.
        view.reason?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(T.s4))
            Text(text = strings[K.adminDecisionReason], color = Ink.primary, style = TypeScale.label)
            Spacer(Modifier.height(T.s1))
            Text(text = it, color = Ink.primary, style = TypeScale.body)
        }
    }
}

// One icon and text row; a quiet tone mutes only the icon, the text stays in the primary ink.
@Composable
private fun Fact(icon: ImageVector, text: String, color: Color) {
    Row(
        modifier = Modifier.padding(bottom = T.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The null contentDescription leaves the icon out of accessibility. The 2.dp top padding
        // moves the 16.dp icon down within the Top-aligned row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(16.dp),
            tint = color,
        )
        Spacer(Modifier.width(T.s2))
        // For example, Ink.quiet gives a quiet icon with primary text, while any other color tints
        // both the icon and the text.
        Text(text = text, color = if (color == Ink.quiet) Ink.primary else color, style = TypeScale.body)
    }
}
