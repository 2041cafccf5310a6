/*
 * Builds manager menu cards and the requests screen with Compose. MenuCard turns each entry into a
 * clickable MenuRow, with the default tint and a trailing chevron. ManagerRequestsScreen keeps the
 * selected tab and a multi flag as remembered state and hands both, with their setters, to
 * managerRequestsTabContent inside a ward-scoped tab page.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.Oversight

// Divider inset: the row glyph plus the gap after it, so hairlines start under the titles.
private val MENU_INSET: Dp = T.listGlyph + T.s4 + 0.dp

/** Requests, shown as tabs under the ward picker.
 *  @param initialTab "swaps" starts on the swaps tab; anything else starts on the first tab. */
@Composable
fun ManagerRequestsScreen(
    o: Oversight, reqs: HeadRequests, s: Strings, initialTab: String?,
    active: String?, onPick: (String) -> Unit, open: (String) -> Unit,
) {
    // Keyed on initialTab, so a new value resets the tab: "swaps" gives 1, and null or anything
    // else gives 0.
    var tab by remember(initialTab) { mutableStateOf(if (initialTab == "swaps") 1 else 0) }
    WithWard(o, s, s[K.requestsTitle], active) { dept, wards ->
        var multi by remember { mutableStateOf(false) }
        // multi starts false, so the ward switcher shows until the tab content sets it true.
        TabPage(s[K.requestsTitle], trailing = {
            if (!multi) WardSwitcher(s, wards, dept, onPick)
        }) { _, _ ->
            managerRequestsTabContent(
                s, dept, o, tab, { tab = it }, multi, { multi = it },
                reqs, open,
            )
        }
    }
}
