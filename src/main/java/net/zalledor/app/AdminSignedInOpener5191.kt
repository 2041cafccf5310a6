/*
 * Adapts fixed admin navigation state into a one-argument function that can be passed wherever a
 * tab callback is expected.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.shared.auth.Principal

/** Forwards a tab selection to [adminSignedInOpen]. */
internal class AdminSignedInOpener5191(
    private val principal: Principal,
    private val stack: SnapshotStateList<String>,
    private val tabs: List<String>,
    private val tabState: MutableState<String>,
) : (String) -> Unit {
    /**
     * The principal and tabs are fixed at construction, while the stack and tabState stay live,
     * shared objects.
     */
    override fun invoke(tab: String) = adminSignedInOpen(
        principal, stack, tabs, tabState, tab,
    )
}
