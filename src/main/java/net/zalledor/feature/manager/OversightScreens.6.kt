/*
 * Renders the executive tab of the manager screen inside a caller's Column, from data fetched with
 * oversight.executive(). The fetch goes through rememberLoad along with the strings and
 * generation, and the resulting Load picks one of three views: a loading skeleton, a failure view
 * wired to reload, or the ready content. The ready content stacks a headline figure card, a card
 * of label/value metric rows, and one card per ward. ExecutiveScreen shows it as its own page.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Oversight

/** The executive page: [executiveScreenContent] in a [TabPage]. */
@Composable
fun ExecutiveScreen(o: Oversight, s: Strings, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) =
    TabPage(s[K.executiveTitle], onBack, s, actions) { generation, reload -> executiveScreenContent(s, o, generation, reload) }

// Executive screen tab content: the load state, the headline card, the metric rows
// and the ward coverage cards.
@Composable
fun ColumnScope.executiveScreenContent(
    strings: Strings,
    oversight: Oversight,
    generation: Int,
    reload: () -> Unit,
) {
    // The fetch is passed as a lambda, so rememberLoad decides when executive() actually runs.
    val load = rememberLoad(strings, generation) { oversight.executive() }
    // Binding the result to a local val lets the Failed and Ready branches smart-cast and read
    // state.value.
    when (val state = load) {
        Load.Loading -> LoadingSkeleton(4, 110)
        is Load.Failed -> Failed(state, strings, reload)
        is Load.Ready -> {
            val exec = state.value
            NCard {
                Text(strings[K.northStar], style = TypeScale.caption, color = Ink.secondary)
                Spacer(Modifier.height(T.s4))
                // Copies the figure style with a 54.sp size so the headline stands out from the
                // metric values.
                LtrText(exec.northStar, style = TypeScale.figure.copy(fontSize = 54.sp), color = Ink.accent)
            }
            Spacer(Modifier.height(T.s3))
            NCard {
                // A divider is drawn only before rows after the first, so 3 metrics give 2
                // hairlines, and an empty list leaves an empty card.
                exec.metrics.forEachIndexed { i, metric ->
                    if (i > 0) {
                        Spacer(Modifier.height(T.s3))
                        HairLine()
                        Spacer(Modifier.height(T.s3))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weighted label takes the remaining width, which pushes each value to
                        // the row's end.
                        Text(metric.label, style = TypeScale.body, color = Ink.primary, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(T.s4))
                        LtrText(metric.value, style = TypeScale.heading, color = Ink.primary)
                    }
                }
            }

            SectionHeader(strings[K.coverageByDepartment])
            exec.wards.forEach { ward ->
                NCard(modifier = Modifier.padding(bottom = T.s2)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(ward.name, style = TypeScale.label, color = Ink.primary)
                            // The caption appears under the ward name only when noRoster is set.
                            if (ward.noRoster) Text(strings[K.noPublishedRoster], style = TypeScale.caption, color = Ink.secondary)
                        }
                        Spacer(Modifier.width(T.s3))
                        // A ward without a chip shows a dash, so the right-hand column never
                        // renders empty.
                        ward.chip?.let { StatusChip(it, tint(ward.tone)) } ?: Text("—", style = TypeScale.body, color = Ink.secondary)
                    }
                }
            }
        }
    }
}
