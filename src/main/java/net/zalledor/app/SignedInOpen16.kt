/*
 * Captures manager and head flags, tab lists, the back stack, the principal, the schedule feed and
 * the mutable tab, pane and filter holders. The result is a route callback that forwards each call
 * to SignedIn's open routine with those inputs.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a target route to SignedIn's `open` with the captured navigation state. */
internal class SignedInOpen16(
    private val head: Boolean,
    private val tabs: List<String>,
    private val stack: SnapshotStateList<String>,
    private val manager: Boolean,
    private val principal: Principal,
    private val managerTabs: List<String>,
    private val schedule: ScheduleFeed,
    private val tab: MutableState<String>,
    private val requestsTab: MutableState<String>,
    private val rosterPart: MutableState<String>,
    private val pane: MutableState<InboxPane>,
    private val inboxFilter: MutableState<InboxFilter>,
) : (String) -> Unit {
    /**
     * Returns Unit, so any navigation effect comes only through changes openRoute makes to
     * the shared state holders.
     */
    override fun invoke(target: String) {
        // The state is passed in the same fixed order as in every sibling callback. Target always
        // goes last.
        openRoute(
            head, tabs, stack, manager, principal, managerTabs, schedule, tab,
            requestsTab, rosterPart, pane, inboxFilter, target,
        )
    }
}
