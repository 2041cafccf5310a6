/*
 * Two manager screens built from shared composables: the roster tab gives the ward resolved by
 * WithWard to LiveRosterScreen, with a ward switcher in its trailing slot, and the attention
 * screen fills a TabPage through wardAttentionContent.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.LiveRoster
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.Sharing

@Composable
fun ManagerRosterTab(
    o: Oversight,
    live: LiveRoster,
    roster: HeadRoster,
    sharing: Sharing,
    pdf: RosterPdf,
    s: Strings,
    active: String?,
    onPick: (String) -> Unit,
    open: (String) -> Unit,
) {
    WithWard(o, s, s.get(K.scheduleTitle), active) { dept, wards ->
        LiveRosterScreen(
            live, roster, sharing, pdf, s, dept, null, false, null, open,
            s.get(K.scheduleTitle),
        ) {
            // The switcher only reports a choice through onPick; the caller must pass it back as
            // active for the roster to change.
            WardSwitcher(s, wards, dept, onPick)
        }
    }
}

@Composable
fun WardAttentionScreen(
    o: Oversight,
    s: Strings,
    bell: @Composable () -> Unit,
    openWard: (String) -> Unit,
) {
    // The page receiver, index and tap handler are passed on so the content is built inside this
    // TabPage.
    TabPage(s.get(K.wardAttentionTitle), bell = { bell() }) { index, onTap ->
        wardAttentionContent(s, o, openWard, this, index, onTap)
    }
}
