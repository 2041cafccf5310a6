/*
 * Binds the admin navigation state once, so a plain callback taking a tab name can drive
 * adminSignedInOpen.
 */
package net.zalledor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.zalledor.shared.auth.Principal

/** Forwards a tab selection to [adminSignedInOpen]. */
internal class AdminSignedInOpener511(
    private val principal: Principal,
    private val stack: SnapshotStateList<String>,
    private val tabs: List<String>,
    private val tabState: MutableState<String>,
) : (String) -> Unit {
    /**
     * The stack and tab state are shared references, so any changes the callee makes reach every
     * other holder.
     */
    override fun invoke(tab: String) = adminSignedInOpen(
        principal, stack, tabs, tabState, tab,
    )
}
