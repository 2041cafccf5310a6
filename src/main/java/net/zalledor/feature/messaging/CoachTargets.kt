/*
 * Tracks where coach targets are on screen so tours can check which steps are visible.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** Registry of on-screen coach-mark anchor bounds, keyed by target id. */
class CoachTargets {
    /**
     * A Compose state map, so readers recompose when bounds are added or removed.
     */
    internal val rects = mutableStateMapOf<String, Rect>()

    /** A target counts as present when it has non-empty bounds. */
    fun has(id: String): Boolean = rects[id]?.let { !it.isEmpty } ?: false
}
