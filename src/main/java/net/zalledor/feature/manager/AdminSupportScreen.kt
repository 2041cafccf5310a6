/*
 * The admin's support desk (/admin/support): every person's support requests, filtered by state
 * on Support's filter rail, each opening its thread on /admin/support/{id} (the profile area's
 * TicketScreen over the same Support, whose admin flag sends its reads and replies to the desk).
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.ChipRow
import net.zalledor.design.CountChip
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Support

/** All support requests, newest first, in the state chosen on the rail. */
@Composable
fun AdminSupportScreen(support: Support, s: Strings, back: () -> Unit, open: (String) -> Unit) {
    var filter by remember { mutableStateOf("") }
    TabPage(s[K.supportAdminTitle], back, s) { generation, reload ->
        ChipRow { support.filters.forEach { (value, label) -> CountChip(label, null, false, value == filter) { filter = value } } }
        when (val load = rememberLoad(s, generation, filter) { support.tickets(Support.PAGE, filter) }) {
            Load.Loading -> LoadingSkeleton(3, 64)
            is Load.Failed -> Failed(load, s, reload)
            is Load.Ready -> {
                if (load.value.rows.isEmpty()) EmptyState(s[K.supportEmptyTitle], s[K.supportEmptyBody], compact = true)
                load.value.rows.forEach { row ->
                    NCard(Modifier.padding(top = T.s3), onClick = { open("/admin/support/${row.id}") }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(row.subject, style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
                            StatusChip(row.state, toneOf(row.tone))
                        }
                        Text(row.facts, style = TypeScale.caption, color = Ink.quiet)
                        row.opener?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
                    }
                }
            }
        }
    }
}
