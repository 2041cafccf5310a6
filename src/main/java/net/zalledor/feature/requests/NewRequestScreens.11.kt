/*
 * Draws the body of a month picker inside a card column from a displayed month, a selectable floor
 * and ceiling and an optional selected range. All labels, the month title, the caption and the
 * weekday heads come from the RequestForm. The composable holds no state of its own. Month steps
 * and day taps go back to the caller through onMonthStep and onToggle, and the caller must then
 * recompose it with the new top, start and end.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.schedule.ScheduleFeed

/**
 * Card content of the month calendar: month navigation, weekday heads and the grid of days.
 * Days between [floor] and [ceiling] are tappable once the floor is known; days from [start]
 * to [end] (or just [start]) are highlighted.
 */
@Composable
private fun ColumnScope.monthCalendarCardContent(
        top: LocalDate,
        form: RequestForm,
        floor: LocalDate,
        onMonthStep: (LocalDate) -> Unit,
        ceiling: LocalDate,
        context: FormContext,
        floorKnown: Boolean,
        start: LocalDate?,
        end: LocalDate?,
        onToggle: (LocalDate) -> Unit,
) {
    // The header row puts the previous button, a centred title with an optional caption, and the
    // next button in one line. The title column takes all the width the two buttons leave.
    Row(verticalAlignment = Alignment.CenterVertically) {
            StepButton(
                    NIcons.previous,
                    form.previousLabel,
                    if (top > LocalDate(floor.year, floor.month, 1)) ({
                                onMonthStep(top.plus(DatePeriod(months = -1)))
                            })
                    else null,
            )
            Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                        text = form.monthTitle(top),
                        style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
                        color = Ink.primary,
                )
                // monthCaption takes a 1-based month number, hence ordinal + 1. The caption line
                // is drawn only when the form returns a non-null text.
                form.monthCaption(context, top.year, top.month.ordinal + 1)?.let { caution ->
                    Text(text = caution, style = TypeScale.caption, color = Ink.quiet)
                }
            }
            StepButton(
                    NIcons.next,
                    form.nextLabel,
                    if (top.plus(DatePeriod(months = 1)) <= ceiling) ({
                                onMonthStep(top.plus(DatePeriod(months = 1)))
                            })
                    else null,
            )
        }
        Spacer(Modifier.height(T.s2))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each head gets weight 1, like each grid cell. The heads line up with the day columns
            // only when weekHeads has seven entries in the grid's Sunday-first order.
            for (head in form.weekHeads) {
                Text(
                        text = head,
                        modifier = Modifier.weight(1f),
                        style = TypeScale.caption,
                        color = Ink.quiet,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(T.s1))
        // Sunday-first grid: number of empty cells before the first day of the month
        val lead = top.dayOfWeek.isoDayNumber % 7
        // The dayOfMonth of the date that ScheduleFeed.lastDay returns serves as the number of
        // days in the month.
        val days = ScheduleFeed.lastDay(top.year, top.month.ordinal + 1).dayOfMonth
        // This is a ceiling division over the leading blanks plus the days. For example, lead 6
        // and 31 days give 43 / 7 = 6 rows, while lead 0 and 28 days give exactly 4 rows.
        val rows = (lead + days + 6) / 7
        (0 until rows).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                (0 until 7).forEach { column ->
                    val day = row * 7 + column - lead + 1
                    // Every cell, blank or not, keeps weight 1 and the minimum tap height, so the
                    // columns and row heights stay even. With lead 3, columns 0–2 of row 0 give
                    // day values of 0 or less and stay empty.
                    Box(
                            modifier = Modifier.weight(1f).heightIn(min = T.tapMin),
                            contentAlignment = Alignment.Center
                    ) {
                        if (day in 1..days) {
                            val date = LocalDate(top.year, top.month, day)
                            // Both bounds are inclusive, and no day is tappable until floorKnown
                            // is true.
                            val enabled = floorKnown && date in floor..ceiling
                            // When end is null, only start is highlighted. When end is before
                            // start, the range is empty and no day is highlighted.
                            val selected = start != null && date in start..(end ?: start)
                            // Disabled days get no clickable modifier, so taps on them do nothing.
                            Box(
                                    modifier = Modifier.padding(1.dp)
                                            .fillMaxWidth()
                                            .heightIn(min = 40.dp)
                                            .clip(RoundedCornerShape(T.rSm))
                                            .background(
                                                    if (selected) Ink.accent
                                                    else Color.Transparent
                                            )
                                            .then(
                                                    if (enabled) Modifier.clickable { onToggle(date) }
                                                    else Modifier
                                            ),
                                    contentAlignment = Alignment.Center
                            ) {
                                // The "tnum" feature asks for tabular figures, so day numbers keep
                                // equal digit widths. The colour goes to selected first, then
                                // enabled, then quiet.
                                Text(
                                        text = day.toString(),
                                        style =
                                                TypeScale.caption.copy(
                                                        fontFeatureSettings = "tnum"
                                                ),
                                        color =
                                                if (selected) MaterialTheme.colorScheme.onPrimary
                                                else if (enabled) Ink.primary
                                                else Ink.quiet
                                )
                            }
                        }
                    }
                }
            }
        }
}
