/*
 * Two admin screens built on shared page scaffolding. The health screen runs its loader through
 * rememberLoad with the generation value that TabPage supplies. It shows a skeleton while loading,
 * a failure view wired to reload, or one card per health row. The activity screen hands paging to
 * Paged, giving it a cursor-based loader and a renderer for the rows it collects.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ActivityRowView
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
fun AdminHealthScreen(o: Ops, s: Strings, back: () -> Unit) {
    TabPage(s.get(K.opsHealthTitle), back, s) { generation, reload ->
        when (val load = rememberLoad(s, generation, loader = remember(o) { suspend { o.health() } })) {
            Load.Loading -> LoadingSkeleton(rows = 5, rowHeight = 88)
            is Load.Failed -> Failed(load, s, reload)
            is Load.Ready -> {
                for (row in load.value) NCard(modifier = Modifier.padding(bottom = T.s3)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            row.name,
                            color = Ink.primary,
                            style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(T.s3))
                        StatusChip(row.state, toneOf(row.tone))
                    }
                    // The explanation text and its spacer appear only when why is non-null.
                    row.why?.let { why ->
                        Spacer(Modifier.height(T.s2))
                        Text(why, color = Ink.secondary, style = TypeScale.caption)
                    }
                    // Each detail line gets its own small spacer, so an empty list adds nothing
                    // below the header.
                    for (line in row.lines) {
                        Spacer(Modifier.height(T.s1))
                        Text(line, color = Ink.secondary, style = TypeScale.caption)
                    }
                }
            }
        }
    }
}

@Composable
fun AdminActivityScreen(o: Ops, s: Strings, back: () -> Unit) {
    Paged(
        title = s.get(K.opsActivityTitle),
        s = s,
        back = back,
        key = Unit,
        fetch = remember<suspend (Int) -> Pair<List<ActivityRowView>, Boolean>>(o) {
            { cursor ->
                val page = o.activity(cursor, 30)
                // The cursor comes from Paged. Each call asks for 30 rows and returns them paired
                // with the page's hasNext flag.
                page.rows to page.hasNext
            }
        },
        rows = { rows ->
            if (rows.isEmpty()) {
                // An empty result shows this placeholder instead of an empty card.
                EmptyState(
                    s.get(K.opsActivityEmpty),
                    s.get(K.opsActivityEmptyBody),
                    icon = NIcons.history,
                )
            } else {
                NCard {
                    // All rows share one card, one ActivityLine per row, in the order Paged gives
                    // them.
                    for (view in rows) ActivityLine(view)
                }
            }
        },
    )
}
