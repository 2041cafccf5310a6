/*
 * Lets a single navigation routine be reused through a one-argument callback. The fields hold the
 * signed-in context once, at construction. Each invoke joins that context with a fresh target
 * string and delegates the whole decision to SignedIn's open routine.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a target route to SignedIn's `open` with the captured navigation state. */
internal class SignedInOpen19(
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
     * Flags and lists are fixed for this instance's lifetime. Different values need a new
     * instance, while the mutable holders reflect later updates.
     */
    override fun invoke(target: String) {
        // Delegates directly with no extra logic, so behaviour is identical to calling the routine
        // itself.
        openRoute(
            head, tabs, stack, manager, principal, managerTabs, schedule, tab,
            requestsTab, rosterPart, pane, inboxFilter, target,
        )
    }
}
