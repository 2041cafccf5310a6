/*
 * Increments a shared Compose counter, skipping generation zero and negatives.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState

/** Bump the reload counter once the generation is past zero. */
internal suspend fun joinRequestsScreenBump(generation: Int, bump: MutableIntState) {
    // Generation 2 turns a counter of 3 into 4.
    if (generation > 0) {
        bump.intValue = bump.intValue + 1
    }
}
