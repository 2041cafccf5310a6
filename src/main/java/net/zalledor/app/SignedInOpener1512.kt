/*
 * Wraps role flags, tab lists, principal, schedule and per-screen states so a tab selection
 * becomes one signedInOpen call. Changes the callee makes to the stack or any held state are
 * visible to every other holder, because the references are shared, not copied.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a tab selection to [signedInOpen]. */
internal class SignedInOpener1512(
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
     * Keep the argument order in step with signedInOpen, because head and manager, and tabState,
     * requestsTabState and rosterPartState, share types and would be misrouted silently.
     */
    override fun invoke(tab: String) = signedInOpen(
        head, tabs, stack, manager, principal, managerTabs, schedule,
        tabState, requestsTabState, rosterPartState, paneState, inboxFilterState,
        tab,
    )
}
