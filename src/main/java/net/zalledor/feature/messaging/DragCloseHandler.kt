/*
 * Dismisses the viewer on a long vertical drag: each drag step adds its delta to a shared offset,
 * and when the drag ends the absolute offset is compared with the limit.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Vertical drag to dismiss: past the threshold the viewer closes, else the
 * drag offset resets.
 *
 * @param limit The drag distance in pixels past which the viewer closes.
 * @param onClose The callback invoked to close the viewer.
 * @param drop The accumulated vertical drag distance.
 */
internal class DragCloseHandler(
  private val limit: Float,
  private val onClose: () -> Unit,
  private val drop: MutableFloatState,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Both directions count because the sign is dropped at the end; e.g. with limit 300, an offset
    // of -350 closes and 200 resets to 0. Changes are consumed so other handlers do not also
    // react.
    detectVerticalDragGestures(
      onVerticalDrag = { change, amount ->
        change.consume()
        drop.floatValue = drop.floatValue + amount
      },
      onDragEnd = {
        if (abs(drop.floatValue) > limit) onClose() else drop.floatValue = 0f
      },
      onDragCancel = { drop.floatValue = 0f },
    )
  }
}
