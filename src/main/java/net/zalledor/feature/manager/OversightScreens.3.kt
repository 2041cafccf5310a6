/*
 * A manager screen built from shared composables: the roster tab gives the ward resolved by
 * WithWard to LiveRosterScreen, with a ward switcher in its trailing slot.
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
