/*
 * Lets the user drag across a voice message row to choose a seek point and seeks only when the
 * drag ends. While the drag runs, the shared scrub state holds the current 0..1 share of the row
 * width, mirrored in right-to-left layouts. That value is set at drag start and on every move. A
 * finished drag seeks to the last value and then clears it. A cancelled drag clears it without
 * seeking.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging

internal class VoiceRowDragSeek(private val rtl: Boolean, private val scrub: MutableState<Float?>, private val attachment: AttachmentView, private val played: MutableFloatState, private val position: MutableLongState, private val coroutineScope: CoroutineScope, private val messaging: Messaging, private val toaster: Toaster, private val speed: MutableState<Float>, private val playing: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Moves use the pointer's absolute x, not the drag amount. For example, a drag ending at x
        // 240 on a 300 px row seeks to 0.8, or about 0.2 when rtl.
        detectHorizontalDragGestures(
            onDragStart = { p -> scrub.value = fraction(rtl, p.x) },
            onDragEnd = { scrub.value?.let { voiceRowSeek(attachment, played, position, coroutineScope, messaging, toaster, speed, playing, it) }; scrub.value = null },
            onDragCancel = { scrub.value = null },
            onHorizontalDrag = { change, _ -> change.consume(); scrub.value = fraction(rtl, change.position.x) },
        )
    }

    /** Horizontal position as a 0..1 fraction of the width, mirrored for right-to-left layouts. */
    private fun PointerInputScope.fraction(rtl: Boolean, x: Float): Float {
        // Pinning to 0..1 keeps the scrub value in range when the finger goes past the row's
        // edges.
        val f = (x / size.width).coerceIn(0f, 1f)
        return if (rtl) 1f - f else f
    }
}
