/*
 * Adds one to a Compose integer state only for a positive generation, so zero or negative
 * generations leave it unchanged.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

/** Increments the paged list's bump counter once the generation is past zero. */
internal suspend fun CoroutineScope.advancePageBump(
    generation: Int,
    bump: MutableIntState,
) {
    // For example, generation 1 with bump at 3 sets bump to 4, while generation 0 keeps it at 3.
    if (generation > 0) {
        val current = bump.intValue
        bump.intValue = current + 1
    }
}
