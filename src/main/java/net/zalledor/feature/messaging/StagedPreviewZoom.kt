/*
 * Handles pinch gestures on a staged preview by multiplying a shared scale state by each zoom
 * factor, kept between 1x and 4x.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class StagedPreviewZoom(
    private val scale: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Pan, centroid and rotation are ignored; scale 3.5 with zoom 1.5 gives 5.25, clamped to
        // 4.
        detectTransformGestures { _, _, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
        }
    }
}
