/*
 * Gives SignedIn's shared open routine the shape of a plain (String) -> Unit function. It holds
 * every navigation input except the route. A caller supplies only the target string, and the held
 * state is replayed unchanged into the same routine on every call.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a target route to SignedIn's `open` with the captured navigation state. */
internal class SignedInOpen15(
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
     * Nothing is read or checked here. What any target string does, including an empty one, is
     * decided entirely by openRoute.
     */
    override fun invoke(target: String) {
        // Passing target last matches the callee's final parameter. Reordering any argument would
        // bind state to the wrong parameter.
        openRoute(
            head, tabs, stack, manager, principal, managerTabs, schedule, tab,
            requestsTab, rosterPart, pane, inboxFilter, target,
        )
    }
}
