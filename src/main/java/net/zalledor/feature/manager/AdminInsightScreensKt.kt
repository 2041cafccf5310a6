/*
 * Renders a scrollable detail sheet for one pilot metric. It shows the headline value, or a
 * not-measurable chip with an optional reason, then the definition, an optional breakdown of parts
 * and an optional monthly trend with bars. Each optional section appears only when its list has
 * entries. The ltr flags on the metric and on each part decide whether a value is drawn with
 * LtrText or plain Text. All fixed labels come from the passed Strings, looked up by K keys.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
private fun ColumnScope.MetricSheet(metric: PilotMetric, strings: Strings) {
    // This inner Column carries its own vertical scroll, so a long breakdown or trend scrolls
    // instead of being cut off.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        Text(metric.label, style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S2))
        val valueText = metric.value
        // A null value means the metric has no figure, so the chip replaces it. The why caption is
        // added only when why is also non-null.
        if (valueText == null) {
            StatusChip(strings[K.pilotNotMeasurable])
            metric.why?.let {
                Text(
                    it,
                    style = TypeScale.caption,
                    color = Ink.secondary,
                )
            }
        } else if (metric.ltr) {
            // When the metric's ltr flag is set, the headline figure goes through LtrText.
            // Otherwise it uses plain Text with the same figure style.
            LtrText(valueText, style = TypeScale.figure, color = Ink.primary)
        } else {
            Text(valueText, style = TypeScale.figure, color = Ink.primary)
        }

        Spacer(Modifier.height(T.S4))
        OpsTitle(strings[K.pilotDefinition])
        Text(
            metric.definition,
            style = TypeScale.body,
            color = Ink.secondary,
        )

        // When parts is empty, the whole breakdown section is skipped, including its spacer and
        // heading.
        if (metric.parts.isNotEmpty()) {
            Spacer(Modifier.height(T.S5))
            OpsTitle(strings[K.pilotBreakdown])
            metric.parts.forEach { p ->
                Row(
                    Modifier.padding(vertical = T.S1),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the label all leftover width, which pushes the value to the
                    // row's end edge.
                    Text(
                        p.label,
                        style = TypeScale.body,
                        color = Ink.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // Each part uses its own ltr flag, not the metric's.
                    if (p.ltr) LtrText(p.value, style = TypeScale.label, color = Ink.primary)
                    else Text(p.value, style = TypeScale.label, color = Ink.primary)
                }
            }
        }

        if (metric.months.isNotEmpty()) {
            Spacer(Modifier.height(T.S5))
            OpsTitle(strings[K.pilotTrend])
            metric.months.forEach { month ->
                Row(
                    Modifier.padding(vertical = T.S1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed width of T.S12 + T.S4 puts every bar's start at the same position,
                    // however long the month text is.
                    LtrText(
                        month.month,
                        style = TypeScale.caption,
                        color = Ink.secondary,
                        modifier = Modifier.width(T.S12 + T.S4),
                    )
                    // The bar fills the space between the month label and the value.
                    Bar(month.fraction, Modifier.weight(1f))
                    Spacer(Modifier.width(T.S3))
                    // A month with a null value still gets its bar from fraction, but shows the
                    // not-measurable text in place of a figure.
                    val v = month.value ?: strings[K.pilotNotMeasurable]
                    // Month values follow the metric's ltr flag, not a per-month setting.
                    if (metric.ltr) LtrText(v, style = TypeScale.label, color = Ink.primary)
                    else Text(v, style = TypeScale.label, color = Ink.primary)
                }
            }
            // The partial-month footnote is printed once, below all month rows, and only when
            // anyPartial is true.
            if (metric.anyPartial) {
                Text(
                    "* ${strings[K.pilotPartialMonth]}",
                    style = TypeScale.caption,
                    color = Ink.secondary,
                    modifier = Modifier.padding(top = T.S1),
                )
            }
        }
    }
}
