/*
 * Holds the principal, navigation stack, tab list and tab state, and turns each tab selection into
 * an adminSignedInOpen call.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.shared.auth.Principal

/** Forwards a tab selection to [adminSignedInOpen]. */
internal class AdminSignedInOpener561(
    private val principal: Principal,
    private val stack: SnapshotStateList<String>,
    private val tabs: List<String>,
    private val tabState: MutableState<String>,
) : (String) -> Unit {
    /**
     * Each call passes the same held references, so consecutive selections work on one shared
     * stack.
     */
    override fun invoke(tab: String) = adminSignedInOpen(
        principal, stack, tabs, tabState, tab,
    )
}
