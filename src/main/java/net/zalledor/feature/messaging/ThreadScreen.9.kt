/*
 * Keeps a bubble's swipe-to-reply state in Compose state objects, with a pull value that shifts
 * the bubble through a graphics layer and a flag that shows the reply icon. When the drag ends,
 * the reply may fire, the icon hides, and a spring brings the pull back to zero.
 */
package net.zalledor.feature.messaging

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Bubble swipe state helpers ────────────────────────────────────────────────

fun readPull(state: MutableFloatState): Float = state.floatValue
fun writePull(state: MutableFloatState, value: Float) { state.floatValue = value }

fun readVisible(state: MutableState<Boolean>): Boolean = state.value
fun writeVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun applyTranslation(maxPx: Float, state: MutableFloatState, scope: GraphicsLayerScope) {
    // The stored pull is already in pixels, so it is used directly as the bubble's offset.
    scope.translationX = readPull(state)
}

// Fires the reply once pulled past the trigger, hides the icon and springs the bubble back.
fun processDragEnd(
    triggerPx:   Float,
    onReply:     (() -> Unit)?,
    coScope:     CoroutineScope,
    pull:        MutableFloatState,
    iconVisible: MutableState<Boolean>,
) {
    // The check reads the pull before the animation resets it, and a null onReply skips the reply
    // while the bubble still springs back.
    if (readPull(pull) >= triggerPx) onReply?.invoke()
    writeVisible(iconVisible, false)
    coScope.launch {
        // Each animation frame writes its value into pull, which moves the bubble back step by
        // step.
        animate(
            initialValue  = readPull(pull),
            targetValue   = 0f,
            animationSpec = spring(stiffness = 1500f),
        ) { v, _ -> writePull(pull, v) }
    }
}
