/*
 * Draws a month schedule from a prepared MonthGridView: weekday headings, a grid of day cells, a
 * separator, a colour legend and an optional note. The view supplies all content, and this code
 * only decides layout, colours and click wiring, reporting taps by assignment id through
 * onAssignmentClick. Day rails and legend swatches both get their colour from ShiftPalette.mark
 * with the current Ink.dark flag, so a day code and a legend label with the same text get the same
 * colour. It is a ColumnScope extension, so it must be called inside a Column, which stacks its
 * parts in order.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.ShiftPalette
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.schedule.MonthGridView

@Composable
fun ColumnScope.MonthGridContent(
    v: MonthGridView,
    onAssignmentClick: (String) -> Unit,
) {
    // Month calendar: weekday headings, then one row of seven day cells per week.
    // Today gets an accent pad; a cell with an assignment is tappable and shows its code
    // above a coloured rail.
    Row(Modifier.fillMaxWidth()) {
        // Each heading takes weight 1f, the same equal share each day cell takes below, so
        // headings line up with the columns when there are seven of them.
        v.heads.forEach { label ->
            Text(
                label,
                Modifier.weight(1f),
                color = Ink.quiet,
                style = TypeScale.caption,
                textAlign = TextAlign.Center,
            )
        }
    }
    Spacer(Modifier.height(T.s1))
    // chunked keeps a shorter final list, so with 30 cells the last row holds 2 cells and weight
    // splits that row's width between just those 2.
    v.cells.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth().padding(bottom = 2.dp)) {
            week.forEach { day ->
                Box(
                    Modifier.weight(1f).padding(horizontal = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A number of 0 marks a filler cell; the spacer gives it the minimum tap
                    // height, so the row keeps the same height as rows of real days.
                    if (day.number == 0) {
                        Spacer(Modifier.height(T.tapMin))
                    } else {
                        val cellInk =
                            when {
                                // Today is checked first, so its contrasting ink wins over the
                                // code colour, because its background is the accent fill.
                                day.isToday -> if (Ink.dark) T.inkOnAccentDark else T.inkOnInverse
                                day.code != null -> Ink.primary
                                else -> if (Ink.dark) T.inkOnDark3 else T.lineStrong
                            }
                        // clip comes before background so the today fill is rounded. clickable is
                        // added only when assignmentId is non-null, so other cells take no taps.
                        // The padding comes after clickable, so the tap area includes it.
                        // clearAndSetSemantics replaces the texts inside with day.spoken as the
                        // single spoken label.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = T.tapMin)
                                .clip(RoundedCornerShape(T.rSm))
                                .background(if (day.isToday) Ink.accent else Color.Transparent)
                                .let { base ->
                                    day.assignmentId?.let { id ->
                                        base.clickable { onAssignmentClick(id) }
                                    } ?: base
                                }
                                .clearAndSetSemantics { contentDescription = day.spoken }
                                .padding(vertical = 2.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The tnum feature uses equal-width digits, so one- and two-digit
                            // dates line up across columns.
                            Text(
                                "${day.number}",
                                color = cellInk,
                                style =
                                    TypeScale.caption.copy(
                                        fontWeight = if (day.isToday) FontWeight.Bold else FontWeight.Normal,
                                        fontFeatureSettings = "tnum",
                                    ),
                            )
                            // maxLines = 1 keeps a long code from wrapping and growing the cell
                            // taller.
                            day.code?.let { Text(it, color = cellInk, style = TypeScale.code, maxLines = 1) }
                            Spacer(Modifier.height(2.dp))
                            // The rail is drawn even when it is transparent, so cells with and
                            // without a code keep the same layout.
                            Box(
                                Modifier
                                    .width(T.s4)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    // Rail coloured by the day's code; transparent when there is none.
                                    .background(day.code?.let { ShiftPalette.mark(it, Ink.dark) } ?: Color.Transparent),
                            )
                        }
                    }
                }
            }
        }
    }
    // The equal spacers above and below the hairline separate the grid from the legend.
    Spacer(Modifier.height(T.s3))
    HairLine()
    Spacer(Modifier.height(T.s3))
    // Legend: a rail in each label's colour, followed by the label and its value.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.s4),
        verticalArrangement = Arrangement.spacedBy(T.s2),
    ) {
        // Legend entries wrap onto more lines in the FlowRow when they don't fit one row.
        v.legend.forEach { pair ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .width(T.s4)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(ShiftPalette.mark(pair.label, Ink.dark)),
                )
                // Fixed gap between the swatch and its text.
                Spacer(Modifier.width(6.dp))
                Text(Format.dotLine(listOf(pair.label, pair.value)), color = Ink.secondary, style = TypeScale.caption)
            }
        }
    }
    // Optional note shown below the legend.
    v.unpublishedNote?.let {
        // With a null note nothing is emitted and the content ends at the legend.
        Text(it, Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.caption)
    }
}
