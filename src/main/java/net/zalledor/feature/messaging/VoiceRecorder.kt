/*
 * The composer's voice recorder: the mic button, and while a take is under way the bar that takes
 * the field's place. A press on the mic runs voiceRecorderPress (asking for the microphone first
 * when it is not allowed); a Recording or Locked take shows its running time with delete, pause
 * and send, and a Preview shows play/pause, resume, delete and send. The take's state lives in a
 * VoiceController, ticked while it records or plays its preview, and discarded when the recorder
 * leaves the screen.
 */
package net.zalledor.feature.messaging

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.formatDuration

/**
 * The mic, or the take under way. [onStart] runs as a take begins, [onRecordingChanged] tells
 * whether one is under way, and [onRecorded] gets the note to send; [maxBytes] caps its size.
 */
@Composable
internal fun VoiceRecorder(
    messaging: Messaging,
    maxBytes: Long?,
    onStart: () -> Unit,
    onRecordingChanged: (Boolean) -> Unit,
    onRecorded: (OutgoingFile) -> Unit,
) {
    val context = LocalContext.current
    val toaster = LocalToast.current
    val feel = LocalHapticFeedback.current
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val voice = remember { VoiceController(context, messaging) { toaster.show(it) } }
    voice.maxBytes = maxBytes
    val granted = remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    // A refusal is told; the next press asks again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        if (!ok) toaster.show(messaging.line(K.voiceMicDenied))
    }
    DisposableEffect(voice) { VoiceRecorderDisposer(voice) }
    LaunchedEffect(voice.active) {
        onRecordingChanged(voice.active)
        if (voice.active) onStart()
    }
    // Ten ticks a second while a take records or its preview plays.
    LaunchedEffect(voice.state) {
        while (voice.state != RecState.Idle) {
            if (voice.state == RecState.Preview) voice.previewTick() else voice.tick()
            delay(100)
        }
    }
    if (!voice.active) {
        Icon(
            Icons.Rounded.Mic, messaging.line(K.voiceRecord), tint = Ink.accent,
            modifier = Modifier.padding(T.s2).size(28.dp).pointerInput(voice) {
                awaitEachGesture { voiceRecorderPress(permission, voice, feel, onRecorded, density, granted, rtl) }
            },
        )
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { voice.discard(say = true) }) { Icon(NIcons.remove, messaging.line(K.voiceDelete), tint = Ink.bad) }
        if (voice.state == RecState.Preview) {
            IconButton(onClick = voice::togglePreview) {
                Icon(if (voice.previewPlaying) Icons.Rounded.Pause else NIcons.play, messaging.line(if (voice.previewPlaying) K.mediaPause else K.mediaPlay), tint = Ink.accent)
            }
            LtrText(formatDuration(voice.elapsed), TypeScale.caption, Ink.quiet)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = voice::resume) { Icon(Icons.Rounded.Mic, messaging.line(K.voiceResumeRecording), tint = Ink.accent) }
        } else {
            LtrText(messaging.line(if (voice.state == RecState.Locked) K.voiceRecording else K.voiceSlideToCancel), TypeScale.caption, Ink.quiet)
            Spacer(Modifier.weight(1f))
            LtrText(formatDuration(voice.elapsed), TypeScale.caption, Ink.primary)
            IconButton(onClick = voice::pause) { Icon(Icons.Rounded.Pause, messaging.line(K.voicePauseRecording), tint = Ink.accent) }
        }
        IconButton(onClick = { voice.finish()?.let(onRecorded) }) { Icon(NIcons.send, messaging.line(K.messageSend), tint = Ink.accent) }
    }
}
