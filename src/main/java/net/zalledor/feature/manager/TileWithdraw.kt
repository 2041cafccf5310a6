/*
 * Withdraws a tile through the roster, then asks the host to reload.
 */
package net.zalledor.feature.manager

import net.zalledor.design.Toaster
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile

/** Withdraws the tile; toasts any message and asks the host to reload. */
internal suspend fun withdrawTile(roster: HeadRoster, tile: RosterTile, toaster: Toaster, reload: () -> Unit) {
    roster.withdraw(tile.id).toast?.let { toaster.show(it) }
    // Reload runs whether or not the answer carried a toast.
    reload()
}
