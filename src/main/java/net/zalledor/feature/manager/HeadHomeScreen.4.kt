/*
 * Routes taps from a manager's home screen and draws its reusable pieces. An urgent item with a
 * short view is passed to selectShort; otherwise its route, if any, goes to onNavigate. Each ward
 * click first hands null to the matching select helper and then navigates to the fixed "/m/ward"
 * route. Forbidden shows a lock empty state built from localized strings. CountDoor draws a
 * clickable card row: icon, title with an optional hint, a count chip, and a trailing next arrow.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ShortView
import net.zalledor.shared.manager.UrgentView

/**
 * The short view takes precedence over the route, so an item with both only updates shortPreview.
 * An item with neither does nothing.
 */
private fun onUrgentTapped(view: UrgentView, onNavigate: (String) -> Unit, shortPreview: MutableState<ShortView?>) {
    when {
        view.short != null -> selectShort(shortPreview, view.short)
        else -> view.route?.let { onNavigate(it) }
    }
}

private fun onUrgentSelected(view: UrgentView, selected: MutableState<UrgentView?>) =
    selectUrgent(selected, view)

private fun readFlag(value: MutableState<Boolean>): Boolean = value.value

private fun writeFlag(value: MutableState<Boolean>, flag: Boolean) {
    value.value = flag
}

/**
 * Passes null to selectShort before navigating, so the preview state is reset ahead of the route
 * change.
 */
private fun onShortWardClick(onNavigate: (String) -> Unit, shortPreview: MutableState<ShortView?>) {
    selectShort(shortPreview, null)
    onNavigate("/m/ward")
}

/**
 * Mirrors onShortWardClick for the urgent selection state, resetting it before the same
 * navigation.
 */
private fun onUrgentWardClick(onNavigate: (String) -> Unit, selected: MutableState<UrgentView?>) {
    selectUrgent(selected, null)
    onNavigate("/m/ward")
}

@Composable
fun Forbidden(s: Strings) = EmptyState(
    title = s[K.forbiddenTitle],
    body = s[K.forbiddenBody],
    icon = NIcons.lock,
)

@Composable
fun CountDoor(icon: ImageVector, title: String, hint: String?, count: Int, onClick: () -> Unit) {
    // The whole card is the tap target; onClick is the only interaction.
    NCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative icon with no content description; the title text carries the meaning for
            // accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Ink.primary)
            Spacer(Modifier.width(T.S4))
            // Weight 1 lets the text column take the leftover width, which pushes the chip and
            // arrow to the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = TypeScale.label, color = Ink.primary)
                // A null hint drops both the spacer and the caption, so the card is shorter.
                if (hint != null) {
                    Spacer(Modifier.height(T.S1))
                    Text(hint, style = TypeScale.caption, color = Ink.secondary)
                }
            }
            // The chip appears only for a positive count: 3 shows "3", while 0 or a negative count
            // shows no chip.
            if (count > 0) {
                Spacer(Modifier.width(T.S2))
                // Accent count chip; LtrText keeps the number left-to-right.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(T.RSm))
                        .background(Ink.accent)
                        .padding(horizontal = T.S3, vertical = T.S1),
                ) {
                    LtrText(
                        count.toString(),
                        TypeScale.caption.copy(fontWeight = FontWeight.Bold),
                        MaterialTheme.colorScheme.surface,
                    )
                }
            }
            // This spacer is always drawn, so the arrow keeps its gap whether or not the chip is
            // shown.
            Spacer(Modifier.width(T.S2))
            Icon(NIcons.next, contentDescription = null, modifier = Modifier.size(18.dp), tint = Ink.secondary)
        }
    }
}
