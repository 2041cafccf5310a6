/*
 * Acts as a function object from a route string to Unit. It stores the signed-in screen's
 * navigation inputs so the caller does not have to. Invoking it forwards those inputs and the
 * route to one common open function, without transforming them.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a target route to SignedIn's `open` with the captured navigation state. */
internal class SignedInOpen17(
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
     * The holders are vals, so each invocation reaches the same state objects. Any updates made
     * through them persist across calls.
     */
    override fun invoke(target: String) {
        // The argument list mirrors the constructor order. The only added value is the caller's
        // target.
        openRoute(
            head, tabs, stack, manager, principal, managerTabs, schedule, tab,
            requestsTab, rosterPart, pane, inboxFilter, target,
        )
    }
}
