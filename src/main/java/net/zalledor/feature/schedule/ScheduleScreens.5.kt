/*
 * Draws one schedule day as a rounded, bordered card. The card has a fixed-width date column, a
 * thin divider and a weighted shift column, with an optional "updated" marker and in-charge star
 * at the end. All text and flags come ready-made from DayRowView, so this code only handles
 * layout, colours and taps. A tap sends the day's assignment id to onOpen, and that happens only
 * when the id is present.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.DayRowView
import net.zalledor.shared.schedule.ShiftLineView

@Composable
private fun DayRow(view: DayRowView, strings: Strings, onOpen: (String) -> Unit) {
    // The whole row is clickable when the day has an assignment.
    val accent = if (view.isToday) Ink.accent else Ink.line
    // Copying the id into a local val lets the null check smart-cast it to String, so the
    // clickable lambda can pass it straight to onOpen.
    val assignmentId = view.assignmentId
    // IntrinsicSize.Min gives the row a definite height equal to its tallest child, which lets the
    // divider's fillMaxHeight match the content height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surface)
            .border(BorderStroke(1.dp, accent), RoundedCornerShape(T.rSm))
            .then(
                if (assignmentId != null) {
                    // clickable comes after clip, so the ripple follows the rounded shape, and
                    // before padding, so the padded area also takes taps.
                    Modifier.clickable { onOpen(assignmentId) }
                } else {
                    // Without an assignment the empty Modifier leaves the chain unchanged, so the
                    // row has no click handling or click semantics.
                    Modifier
                },
            )
            .padding(horizontal = T.s4, vertical = T.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Date block
        Column(
            modifier = Modifier.width(T.tapMin),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Single-line date texts keep the column inside its T.tapMin width.
            Text(view.dayShort, color = Ink.quiet, style = TypeScale.caption, maxLines = 1)
            Text(view.dayNumber, color = Ink.primary, style = TypeScale.heading, maxLines = 1)
        }
        Spacer(Modifier.width(T.s4))
        // A 1dp vertical line that separates the date block from the shift block.
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Ink.line),
        )
        Spacer(Modifier.width(T.s4))
        // Shift block
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (view.chipIsPlaceholder) {
                    // A placeholder chip is hidden from accessibility services.
                    Box(Modifier.clearAndSetSemantics { }, contentAlignment = Alignment.TopStart) {
                        // The placeholder chip is still drawn, so it takes the same space and
                        // titles line up across rows, but the empty semantics block hides it from
                        // accessibility services.
                        ShiftChip(view.chip)
                    }
                } else {
                    ShiftChip(view.chip)
                }
                Spacer(Modifier.width(T.s2))
                // Truncating the title with an ellipsis keeps it in the weighted column, so the
                // trailing marker and star keep their width.
                Text(
                    view.title,
                    color = Ink.primary,
                    style = TypeScale.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(3.dp))
            // A null line or subline adds nothing, leaving only the 3dp spacer under the title.
            view.line?.let { ShiftLine(it) }
            view.subline?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
        }
        // "Updated" dot, shown together with a text label.
        if (view.changed) {
            Spacer(Modifier.width(T.s2))
            // The dot's colour follows Ink.dark, and it has no description, so the label beside it
            // carries the meaning.
            Box(
                Modifier
                    .size(T.s2)
                    .clip(CircleShape)
                    .background(if (Ink.dark) T.infoDark else T.info),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                strings[K.scheduleUpdated],
                color = Ink.secondary,
                style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        if (view.inCharge) {
            Spacer(Modifier.width(T.s2))
            // The content description lets accessibility services announce in-charge days. When
            // both flags are set, the star comes after the updated label.
            Icon(
                NIcons.star,
                contentDescription = strings[K.shiftInCharge],
                modifier = Modifier.size(16.dp),
                tint = Ink.warn,
            )
        }
    }
}
