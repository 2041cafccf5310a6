/*
 * Draws a month calendar as the body of a card, taking every label, date key and rule from the
 * Temporary object and the current TemporaryView. The caller owns the month string and the draft.
 * This code only reports intent, through onStep with -1 or +1 and onPick with a cell key, so the
 * caller must update month or draft for the change to show. Each cell's open and picked state is
 * computed again on every recomposition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

/**
 * Card body of the days calendar: month head with step buttons, week head,
 * then the day grid, one row of 7 cells per week.
 */
@Composable
private fun ColumnScope.daysCalendarCardContent(
    temporary: Temporary,
    month: String,
    view: TemporaryView,
    onStep: (Int) -> Unit,
    showDays: Boolean,
    draft: ItemDraft,
    onPick: (String) -> Unit,
) {
    // Month head: previous / title / next
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A step handler is passed only when canPrevious allows it; otherwise null is passed, so
        // this button can never request a step of -1.
        StepButton(
            NIcons.Previous,
            temporary.previousLabel,
            if (temporary.canPrevious(view, month)) { { onStep(-1) } } else null,
        )
        // Weight 1f gives the title all the width left between the two step buttons, which keeps
        // it centred.
        Text(
            temporary.monthTitle(month),
            style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
            color = Ink.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        StepButton(
            NIcons.Next,
            temporary.nextLabel,
            if (temporary.canNext(view, month)) { { onStep(1) } } else null,
        )
    }
    Spacer(Modifier.height(T.s2))

    // week head
    Row(Modifier.fillMaxWidth()) {
        // Each heading uses weight 1f, the same as the grid columns, so headings line up with the
        // days only when weekHeads has seven entries.
        temporary.weekHeads.forEach { h ->
            Text(
                h,
                style = TypeScale.caption,
                color = Ink.quiet,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
    }
    Spacer(Modifier.height(T.s1))

    // grid — a plain Row per week with exactly 7 equal-weight columns;
    // a week shorter than 7 keeps its empty columns.
    temporary.cells(month).chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            // The loop runs over a fixed 0 until 7 rather than over the week, because the last
            // chunk from chunked(7) may be short: 30 cells give chunks of 7, 7, 7, 7 and 2, and
            // the final row still gets seven boxes.
            for (c in 0 until 7) {
                // getOrNull returns null for columns past the end of a short chunk instead of
                // throwing.
                val key = week.getOrNull(c)
                Box(
                    Modifier.weight(1f).heightIn(min = T.tapMin),
                    contentAlignment = Alignment.Center,
                ) {
                    if (key == null) return@Box  // padding cell — keeps the column
                    // When showDays is false, no day is clickable, even one that isOpen accepts.
                    val enabled = showDays && temporary.isOpen(view, key)
                    // Picked is worked out separately from enabled, so a picked day that is not
                    // open keeps its accent background but cannot be clicked.
                    val picked = temporary.isPicked(draft, key)
                    Box(
                        Modifier.padding(1.dp).fillMaxWidth().heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(T.rSm))
                            .background(if (picked) Ink.accent else Color.Transparent)
                            .then(if (enabled) Modifier.clickable { onPick(key) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        val day = temporary.dayNumber(key)
                        // Picked takes priority over enabled, so a picked cell uses onPrimary to
                        // contrast with the accent fill.
                        val tone = when {
                            picked -> MaterialTheme.colorScheme.onPrimary
                            enabled -> Ink.primary
                            else -> Ink.quiet
                        }
                        // The tnum feature asks for tabular figures, so one-digit and two-digit
                        // day numbers take equal widths.
                        Text(
                            day,
                            style = TypeScale.caption.copy(fontFeatureSettings = "tnum"),
                            color = tone,
                        )
                    }
                }
            }
        }
    }
}
