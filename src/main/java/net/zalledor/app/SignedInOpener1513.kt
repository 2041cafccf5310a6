/*
 * Turns a tab name into a signedInOpen call made with a fixed bundle of navigation inputs: flags,
 * tab lists, principal, schedule feed, stack and the tab, requests, roster, pane and inbox-filter
 * states.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

/** Forwards a tab selection to [signedInOpen]. */
internal class SignedInOpener1513(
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
     * Each call reuses the same captured objects, so repeated selections push onto and read from
     * one shared stack, and passing the same-typed flags or string states in the wrong order would
     * still compile.
     */
    override fun invoke(tab: String) = signedInOpen(
        head, tabs, stack, manager, principal, managerTabs, schedule,
        tabState, requestsTabState, rosterPartState, paneState, inboxFilterState,
        tab,
    )
}
