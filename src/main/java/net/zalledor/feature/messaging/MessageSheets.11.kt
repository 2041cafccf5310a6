/*
 * Renders one selectable row of a forward-target list, where the caller owns the selection state
 * and decides what a tap does; the row only reflects the `selected` flag it is given and reports
 * taps through `onTap`.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.ForwardTarget

// Draws one forward-target row: its tappable card, selection marker, name and optional caption.
@Composable
private fun ForwardRow(
    target: ForwardTarget,
    selected: Boolean,
    onTap: () -> Unit,
) {
    // Modifier order matters: the bottom padding comes before clip and background, so the gap
    // between rows stays outside the card. The click area sits inside the rounded clip, and the
    // last padding insets the content within it. The minimum height keeps each row at least
    // T.TapMin tall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = T.S2)
                .heightIn(min = T.TapMin)
                .clip(RoundedCornerShape(T.RSm))
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onTap)
                .padding(horizontal = T.S4, vertical = T.S3),
    ) {
        // The selection marker is a T.S6 circle. It is filled with the accent colour when selected
        // and drawn as an outlined ring otherwise.
        Box(
            modifier =
                Modifier
                    .size(T.S6)
                    .clip(CircleShape)
                    .then(
                        if (selected) {
                            Modifier.background(Ink.accent)
                        } else {
                            // The border gets CircleShape too, so the ring follows the clipped
                            // circle rather than a square edge.
                            Modifier.border(1.dp, Ink.line, CircleShape)
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // The check is tinted with the surface colour, so it shows against the accent
                // fill.
                Icon(
                    NIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.surface,
                )
            }
        }
        Spacer(Modifier.width(T.S4))
        // weight(1f) gives the text all remaining width, so a long name is cut to one line instead
        // of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(target.name, style = TypeScale.label, color = Ink.primary, maxLines = 1)
            // A null or empty caption draws nothing, so a caption of "" leaves only the name line.
            target.caption?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = TypeScale.caption, color = Ink.quiet, maxLines = 1)
            }
        }
    }
}
