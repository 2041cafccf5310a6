/*
 * Ends one on-shift window and tells the list to reload by incrementing a shared counter.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyWindow

/** Ask the server to end an on-shift window, show its toast, and bump the reload counter either
 *  way so the list is pulled again. */
private suspend fun endWindow(deputy: Deputy, dept: String?, window: DeputyWindow, toaster: Toaster, bump: MutableIntState) {
    deputy.end(dept!!, window.id).let { it.toast?.let(toaster::show) }
    // Incremented even when the end was refused, so readers of the counter fetch again after every
    // attempt.
    bump.intValue = bump.intValue + 1
}
