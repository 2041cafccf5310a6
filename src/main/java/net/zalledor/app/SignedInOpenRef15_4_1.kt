/*
 * Wraps a fixed set of captured values (flags, tab lists, the principal, an optional schedule feed
 * and several Compose state holders) as a one-argument function over a tab name. Each call hands
 * all of them, plus the tab, to openRoute.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.feature.messaging.InboxPane
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.schedule.ScheduleFeed

// Reference to SignedIn's "open"; forwards the chosen tab together with the captured state.
internal class SignedInOpenRef15_4_1(
    private val head: Boolean,
    private val tabs: List<String>,
    private val stack: SnapshotStateList<String>,
    private val manager: Boolean,
    private val principal: Principal,
    private val managerTabs: List<String>,
    private val schedule: ScheduleFeed?,
    private val tabDelegate: MutableState<String>,
    private val requestsTabDelegate: MutableState<String>,
    private val rosterPartDelegate: MutableState<String>,
    private val paneDelegate: MutableState<InboxPane>,
    private val inboxFilterDelegate: MutableState<InboxFilter>,
) : (String) -> Unit {
    /**
     * Arguments go out in constructor order with the tab last. The stack and state holders are
     * passed as the same objects, so anything open writes to them is visible to whoever created
     * this instance.
     */
    override fun invoke(tab: String) =
        openRoute(
            head,
            tabs,
            stack,
            manager,
            principal,
            managerTabs,
            schedule,
            tabDelegate,
            requestsTabDelegate,
            rosterPartDelegate,
            paneDelegate,
            inboxFilterDelegate,
            tab,
        )
}
