/*
 * Turns a single tap on a voice message row into a seek. The tap's x position becomes a 0..1 share
 * of the row width, mirrored in right-to-left layouts. That share goes to voiceRowSeek together
 * with the shared playback states this handler holds.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging

internal class VoiceRowTapSeek(private val rtl: Boolean, private val attachment: AttachmentView, private val played: MutableFloatState, private val position: MutableLongState, private val coroutineScope: CoroutineScope, private val messaging: Messaging, private val toaster: Toaster, private val speed: MutableState<Float>, private val playing: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The share is computed at tap time, so it uses the row's current width.
        detectTapGestures(onTap = { p -> voiceRowSeek(attachment, played, position, coroutineScope, messaging, toaster, speed, playing, fraction(rtl, p.x)) })
    }

    /** Horizontal position as a 0..1 fraction of the width, mirrored for right-to-left layouts. */
    private fun PointerInputScope.fraction(rtl: Boolean, x: Float): Float {
        // Taps past either edge are pinned to 0 or 1. For example, x 50 on a 200 px row gives
        // 0.25, or 0.75 when rtl.
        val f = (x / size.width).coerceIn(0f, 1f)
        return if (rtl) 1f - f else f
    }
}
