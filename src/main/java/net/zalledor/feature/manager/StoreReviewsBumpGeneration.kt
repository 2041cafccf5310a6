/*
 * Advances a refresh counter only for later generations: generation 0 leaves it unchanged,
 * generation 1 adds one.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState

/**
 * Bumps the refresh generation, except for the first generation.
 */
internal fun storeReviewsBumpGeneration(generation: Int, bump: MutableIntState) {
    if (generation > 0) bump.intValue += 1
}
