/*
 * Captures the signed-in navigation context as a single tab-name callback for signedInOpen. The
 * role flags, tab lists, principal and schedule feed are fixed for the instance's life, while the
 * stack and the mutable UI states stay live objects shared with their other holders.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a tab selection to [signedInOpen]. */
internal class SignedInOpener151(
    private val head: Boolean,
    private val tabs: List<String>,
    private val stack: SnapshotStateList<String>,
    private val manager: Boolean,
    private val principal: Principal,
    private val managerTabs: List<String>,
    private val schedule: ScheduleFeed,
    private val tabState: MutableState<String>,
    private val requestsTabState: MutableState<String>,
    private val rosterPartState: MutableState<String>,
    private val paneState: MutableState<InboxPane>,
    private val inboxFilterState: MutableState<InboxFilter>,
) : (String) -> Unit {
    /**
     * Arguments follow signedInOpen's parameter order, with the tab last, and the same-typed ones
     * (the two flags, the two lists, the three string states) would still compile if swapped.
     */
    override fun invoke(tab: String) = signedInOpen(
        head, tabs, stack, manager, principal, managerTabs, schedule,
        tabState, requestsTabState, rosterPartState, paneState, inboxFilterState,
        tab,
    )
}
