/*
 * Handles a drag on one row's grip: it records which row is dragged, adds up the vertical offset,
 * and maps that offset to a target row using the row height. The shared states expose the dragged
 * row, target and offset to callers, and onMove fires once on release, only when the target
 * differs from the starting row.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.round
import net.zalledor.shared.manager.RankRow

/** The vertical reorder drag on one row's grip. */
internal class RankListDragHandler(
    private val busy: Boolean,
    private val index: Int,
    private val dragging: MutableState<Int?>,
    private val target: MutableIntState,
    private val offset: MutableFloatState,
    private val onMove: (Int, Int) -> Unit,
    private val rows: List<RankRow>,
    private val rowHeight: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // While busy, no gesture detector is installed, so the grip ignores drags.
        if (busy) return
        detectDragGestures(
            onDragStart = { _ ->
                dragging.value = index
                target.intValue = index
                offset.floatValue = 0f
            },
            onDragEnd = {
                val from = dragging.value
                dragging.value = null
                if (from != null && target.intValue != from) onMove(from, target.intValue)
            },
            onDragCancel = { dragging.value = null },
        ) { change, amount ->
            change.consume()
            // Example: with rowHeight 50 and offset 120 from index 2, the target is 2 + round(2.4)
            // = 4, clamped to the last row.
            offset.floatValue = offset.floatValue + amount.y
            // Track the row under the finger; the move is only reported on release.
            target.intValue =
                (index + round(offset.floatValue / rowHeight.floatValue).toInt())
                    .coerceIn(0, rows.lastIndex)
        }
    }
}
