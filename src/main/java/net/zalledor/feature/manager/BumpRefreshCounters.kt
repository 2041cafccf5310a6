/*
 * Holds one helper that changes two Compose counter states together in a single step.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState

// When generation is positive, advance both the retry counter and the refresh counter.
suspend fun bumpRefreshCounters(
    generation: Int,
    againS: MutableIntState,
    bump: MutableIntState,
) {
    // Zero or a negative generation leaves both unchanged; with againS at 2 and bump at 5, a
    // positive generation makes them 3 and 6.
    if (generation > 0) {
        againS.intValue = againS.intValue + 1
        bump.intValue = bump.intValue + 1
    }
}
