/*
 * Drives a chat bubble's swipe-to-reply drag: each horizontal drag step adds into the shared pull
 * state, and drag end or cancel passes the threshold, reply callback and shared state to
 * processDragEnd. The shared buzzed flag lets the haptic fire once per crossing of the threshold.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Drives the bubble swipe-to-reply drag and fires the single reply haptic at the threshold. */
internal class BubbleDragHandler(
    private val threshold: Float,
    private val onReply: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val pull: MutableFloatState,
    private val buzzed: MutableState<Boolean>,
    private val sign: Float,
    private val slack: Float,
    private val feel: HapticFeedback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectHorizontalDragGestures(
            onDragEnd = { processDragEnd(threshold, onReply, coroutineScope, pull, buzzed) },
            onDragCancel = { processDragEnd(threshold, onReply, coroutineScope, pull, buzzed) },
        ) { change, dragAmount ->
            change.consume()
            // sign sets which direction grows pull, and the clamp keeps it in 0 to slack plus
            // threshold; with threshold 60, slack 20 and pull 70, a +30 step gives 100, held at
            // 80.
            pull.floatValue = (pull.floatValue + dragAmount * sign).coerceIn(0f, slack + threshold)
            // Buzzed clears only when pull drops below threshold, so dragging back re-arms the
            // haptic.
            if (pull.floatValue >= threshold && !buzzed.value) {
                feel.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                buzzed.value = true
            } else if (pull.floatValue < threshold) {
                buzzed.value = false
            }
        }
}
