/*
 * Wraps twelve pieces of signed-in navigation state into a callback that needs only a route
 * string. Callers can pass it wherever a (String) -> Unit is expected. Each call hands all the
 * held state, plus the route, to one shared top-level function.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a target route to SignedIn's `open` with the captured navigation state. */
internal class SignedInOpen14(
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
     * The Boolean flags and lists keep the values given at construction. The MutableState and
     * SnapshotStateList holders are shared objects, so the callee sees their current contents.
     */
    override fun invoke(target: String) {
        // The arguments must follow the callee's parameter order exactly, with target last.
        openRoute(
            head, tabs, stack, manager, principal, managerTabs, schedule, tab,
            requestsTab, rosterPart, pane, inboxFilter, target,
        )
    }
}
