/*
 * Renders the body of one pilot metric card inside a column. A header row shows the label next to
 * either a not-measurable chip, a left-to-right value or plain text, and optional captions follow
 * for the reason and the note. For measured metrics, a monthly bar chart comes next, plus a
 * footnote when any month is partial. All content comes from the PilotMetric passed in, and fixed
 * wording comes only from Strings lookups.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
private fun ColumnScope.MetricCardContent(metric: PilotMetric, strings: Strings) {
    Row(verticalAlignment = Alignment.Top) {
        // The weight makes the label take all width the value does not need, so a long label wraps
        // instead of pushing the value off the row.
        Text(metric.label, color = Ink.primary, style = TypeScale.label, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(T.s3))
        // Reading the value into a local lets the null check below smart-cast it for the branches.
        val value = metric.value
        if (value == null) {
            // No value: say that this metric cannot be measured.
            StatusChip(strings.get(K.pilotNotMeasurable))
        } else if (metric.ltr) {
            // Numbers always read left-to-right, in either language.
            LtrText(value, TypeScale.heading, Ink.primary)
        } else {
            Text(value, color = Ink.primary, style = TypeScale.heading)
        }
    }

    // The reason caption appears only when why is non-null, after a small gap.
    metric.why?.let { why ->
        Spacer(Modifier.height(T.s1))
        Text(why, color = Ink.quiet, style = TypeScale.caption)
    }

    // The note caption likewise appears only when note is non-null.
    metric.note?.let { note ->
        Spacer(Modifier.height(T.s1))
        Text(note, color = Ink.quiet, style = TypeScale.caption)
    }

    // The chart is gated only by measured, separately from whether the headline value is null.
    if (metric.measured) {
        Spacer(Modifier.height(T.s3))

        // The trend as vertical bars, one column per month. Months
        // without a value stay visible as empty columns.
        Row(verticalAlignment = Alignment.Bottom) {
            // Each month column gets equal weight, so N months split the row width evenly, and
            // screen readers announce month.said for the whole column.
            metric.months.forEach { month ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = T.s1)
                        .semantics { contentDescription = month.said },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The figure above a bar shows only for left-to-right metrics that have a
                    // value that month.
                    if (metric.ltr && month.value != null) {
                        LtrText(month.value!!, TypeScale.caption, Ink.secondary)
                    }
                    Spacer(Modifier.height(T.s1))
                    // The fixed-height track, aligned to the bottom, gives every bar a common
                    // baseline and keeps empty months the same height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(T.s8),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // The fraction sets the bar height within the track, so 0.25 fills a
                        // quarter of it. A null value or a zero fraction draws no bar, and partial
                        // months draw at half alpha.
                        if (month.value != null && month.fraction > 0f) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(month.fraction)
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = T.rule,
                                            topEnd = T.rule,
                                        )
                                    )
                                    .background(
                                        Ink.accent.copy(
                                            alpha = if (month.partial) 0.5f else 1f
                                        )
                                    ),
                            )
                        }
                    }
                    LtrText(month.month, TypeScale.caption, Ink.quiet)
                }
            }
        }

        // This footnote explains the half-transparent bars.
        if (metric.anyPartial) {
            Text(
                "* " + strings.get(K.pilotPartialMonth),
                color = Ink.quiet,
                style = TypeScale.caption,
            )
        }
    }
}
