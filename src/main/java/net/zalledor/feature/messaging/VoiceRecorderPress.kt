/*
 * Runs one press of the record button from first touch to lift and chooses the recording mode by
 * how long the finger stays down. Without the audio permission, the press only requests it. A lift
 * within 250 ms starts tap-mode recording. A longer hold starts hold-mode recording, then follows
 * the same pointer: each move is passed to the VoiceController as a total offset in dp, and a lift
 * releases the recording for sending.
 */
package net.zalledor.feature.messaging

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density

import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.VoiceGesture

/** One press on the record button: a quick tap starts tap-mode recording, a hold records until release. */
internal suspend fun AwaitPointerEventScope.voiceRecorderPress(permission: ManagedActivityResultLauncher<String, Boolean>, voice: VoiceController, feel: HapticFeedback, onSend: (OutgoingFile) -> Unit, density: Density, granted: MutableState<Boolean>, rtl: Boolean) {
    val down = awaitFirstDown()
    // The press ends here even if permission is then granted, so the user must press again to
    // record.
    if (!granted.value) {
        permission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // up is non-null only when this pointer lifts within 250 ms; a timeout gives null and falls
    // through to hold mode.
    var cancelled = false
    val up = withTimeoutOrNull(VoiceGesture.HOLD_MS) { waitForUpOrCancellation().also { if (it == null) cancelled = currentEvent.changes.none { c -> c.id == down.id && c.pressed } } }
    // A press cancelled before 250 ms (its pointer no longer down) ends here without recording;
    // a finger that slid off the button still falls through to hold mode.
    if (cancelled) return
    if (up != null) {
        voice.begin(locked = true)
        feel.performHapticFeedback(HapticFeedbackType.LongPress)
        return
    }
    feel.performHapticFeedback(HapticFeedbackType.LongPress)
    // heldMs passes the same 250 ms that the hold has already waited above.
    voice.begin(locked = false, heldMs = VoiceGesture.HOLD_MS)
    // This sums every move since the hold began, so drag always gets the total offset from the
    // first touch, not the last step.
    var delta = Offset.Zero
    while (true) {
        val ev = awaitPointerEvent()
        // If the original pointer is gone from the event, tracking stops without release, so
        // nothing is sent.
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            // release can return null, and then onSend is not called.
            voice.release()?.let(onSend)
            break
        }
        delta += change.positionChange()
        // Consuming each move keeps other gesture handlers from also acting on this drag.
        change.consume()
        voice.drag(dx = with(density) { delta.x.toDp().value }, dy = with(density) { delta.y.toDp().value }, rtl = rtl) { feel.performHapticFeedback(HapticFeedbackType.LongPress) }
        // Any state that drag leaves other than Recording ends tracking here, and release is not
        // called.
        if (voice.state != RecState.Recording) break
    }
}
