/*
 * Draws small display pieces: a rounded bar filled to a fraction, a filter chip with an optional
 * left-to-right label and close icon, and a five-star rating row. All are stateless, so callers
 * own the values and the click handling.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale

@Composable
fun Bar(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth().height(T.s2).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is clamped so it never spills past or inverts the track: 1.4 fills the whole
        // bar, and -0.2 draws no fill. The outer clip rounds the fill too.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(Ink.accent))
    }
}

@Composable
private fun Pill(label: String, selected: Boolean, ltr: Boolean = false, removable: Boolean = false, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            if (ltr) {
                // Left-to-right labels set their own selected and unselected tint, while plain
                // text takes the chip's colors.
                LtrText(label, TypeScale.label, if (selected) Ink.accent else Ink.secondary)
            } else {
                Text(label, style = TypeScale.label)
            }
        },
        trailingIcon = if (removable) { { Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(16.dp)) } } else null,
    )
}

@Composable
fun Stars(rating: Int, said: String) {
    // Screen readers hear only said, because each star icon has a null description.
    Row(verticalAlignment = Alignment.Top,
        modifier = Modifier.semantics { contentDescription = said }) {
        // Stars up to rating are tinted warn, and the rest use line. A rating of 3 gives three
        // filled and two empty stars, a rating above 5 fills all five, and 0 fills none.
        for (n in 1..5) Icon(NIcons.star, null, Modifier.size(16.dp), tint = if (n <= rating) Ink.warn else Ink.line)
    }
}
