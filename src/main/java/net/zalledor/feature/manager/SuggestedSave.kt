/*
 * Applies Setup's suggested settings for a department and shows any toast.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Setup

internal suspend fun suggestedSave(
    setup: Setup,
    dept: String,
    toaster: Toaster,
    generation: MutableIntState,
) {
    val r = setup.applySuggested(dept)
    r.toast?.let(toaster::show)
    // Only a successful apply increments generation, e.g. 3 becomes 4; a failure leaves it
    // unchanged.
    if (r.ok) generation.intValue = generation.intValue + 1
}
