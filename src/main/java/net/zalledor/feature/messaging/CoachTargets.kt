/*
 * Tracks where coach targets are on screen so tours can check which steps are visible.
 * coachTarget records an element's bounds under its id while it is laid out, and drops them when
 * it leaves.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/** Registry of on-screen coach-mark anchor bounds, keyed by target id. */
class CoachTargets {
    /**
     * A Compose state map, so readers recompose when bounds are added or removed.
     */
    internal val rects = mutableStateMapOf<String, Rect>()

    /** A target counts as present when it has non-empty bounds. */
    fun has(id: String): Boolean = rects[id]?.let { !it.isEmpty } ?: false
}

/** Registers this element's window bounds in [targets] under [id]; with no registry, nothing. */
fun Modifier.coachTarget(targets: CoachTargets?, id: String): Modifier =
    if (targets == null) this else composed {
        DisposableEffect(targets, id) { onDispose { targets.rects.remove(id) } }
        onGloballyPositioned { targets.rects[id] = it.boundsInWindow() }
    }
