/*
 * The video viewer's player: a VideoView that starts once prepared, with its own gestures and
 * controls instead of the system's. TapGestureHandler reads the taps on the picture (a side
 * double tap seeks, a tap plays or pauses, a centre double tap likes when wired, a long press
 * plays at 2x); the controls show play/pause, the burst of seconds a seek jumped, the position
 * against the length, and the speed, which steps through VOICE_SPEEDS.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.VOICE_SPEEDS
import net.zalledor.shared.messaging.formatDuration
import net.zalledor.shared.messaging.voiceSpeedLabel

/** Plays the video at [url]; [onLike] is the centre double tap's like, when wired. */
@Composable
internal fun VideoPlayer(m: Messaging, url: String, onLike: (() -> Unit)?, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val feel = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Null until the VideoView is prepared; toggle and seek return without effect while it is
    // null.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Stays 0 until preparation, and seek treats 0 as an unknown length, so a forward jump is not
    // capped then.
    val duration = remember { mutableLongStateOf(0L) }
    // The three burst states work together: the time the current burst has reached, its direction
    // (null when no burst is under way, true for forward), and the seconds shown in the seek pill.
    val burstTarget = remember { mutableStateOf<Long?>(null) }
    val burst = remember { mutableStateOf<Boolean?>(null) }
    val burstSeconds = remember { mutableIntStateOf(0) }
    val position = remember { mutableLongStateOf(0L) }
    // The controls start visible; showControls hides them again only while the video plays and no
    // one scrubs.
    val controls = remember { mutableStateOf(true) }
    // The pending auto-hide job; each showControls call cancels the previous one before scheduling
    // another.
    val hide = remember { mutableStateOf<Job?>(null) }
    val playing = remember { mutableStateOf(false) }
    val scrubbing = remember { mutableStateOf(false) }
    val burstJob = remember { mutableStateOf<Job?>(null) }
    val holding = remember { mutableStateOf(false) }
    // 1x is the starting speed; the tap handler on the speed label steps it through VOICE_SPEEDS.
    val speed = remember { mutableFloatStateOf(1f) }
    // Remembered per url, so a new url builds a new VideoView, and the DisposableEffect keyed on
    // the view then disposes of the old one.
    val view = remember(url) {
        VideoView(ctx).apply {
            setVideoURI(Uri.parse(url))
            // Storing the player, reading its length and setting playing to true together enable
            // the controls and start the position polling below.
            setOnPreparedListener { mp ->
                player.value = mp
                duration.longValue = mp.duration.toLong()
                mp.start()
                playing.value = true
            }
            // Clearing playing ends the polling loop, and the controls are shown so play can be
            // tapped again.
            setOnCompletionListener {
                playing.value = false
                controls.value = true
            }
        }
    }
    // Runs when the view is replaced or the player leaves the composition, and hands
    // VideoViewerDisposer both the view and the prepared player.
    DisposableEffect(view) { VideoViewerDisposer(view, player) }
    // The position follows the player while the video plays.
    LaunchedEffect(playing.value) {
        // The effect restarts on each change of playing and re-checks it every pass, so the
        // position stops updating once playback stops; polling every 200 ms gives five updates a
        // second.
        while (playing.value) {
            player.value?.let { position.longValue = it.currentPosition.toLong() }
            delay(200)
        }
    }
    Box(modifier) {
        // The factory returns the remembered view, so recomposition reuses the same VideoView and
        // never restarts playback.
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        // A full-size layer over the video receives every tap; the pointerInput is keyed on the
        // view, so its gesture handling restarts only when the view changes.
        Box(
            Modifier.fillMaxSize().semantics { contentDescription = m.line(K.videoOpen) }
                .pointerInput(view, TapGestureHandler(onLike, feel, scope, player, duration, burstTarget, burst, burstSeconds, position, controls, hide, playing, scrubbing, burstJob, holding, speed)),
        )
        // The pill shows only while a burst is under way, at the end edge for forward jumps and
        // the start edge for backward ones.
        burst.value?.let { forward ->
            LtrText(m.seekSeconds(burstSeconds.intValue), TypeScale.label, T.inkOnDark, Modifier.align(if (forward) Alignment.CenterEnd else Alignment.CenterStart).padding(T.s5))
        }
        if (controls.value) {
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(T.ink).padding(T.s2), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = videoToggleAction(player, playing, controls, hide, scope, scrubbing)) {
                    Icon(if (playing.value) Icons.Rounded.Pause else NIcons.play, m.line(if (playing.value) K.mediaPause else K.mediaPlay), tint = T.inkOnDark)
                }
                // Both times read 0 until the player is prepared.
                LtrText("${formatDuration(position.longValue)} / ${formatDuration(duration.longValue)}", TypeScale.caption, T.inkOnDark, Modifier.weight(1f))
                Text(
                    m.voiceSpeedLabel(speed.floatValue), style = TypeScale.caption, color = T.inkOnDark,
                    modifier = Modifier.clickable {
                        // The index wraps around: the last speed steps back to the first, and a
                        // speed not found in the list gives indexOf -1, so +1 selects entry 0; the
                        // lookup compares floats exactly.
                        speed.floatValue = VOICE_SPEEDS[(VOICE_SPEEDS.indexOf(speed.floatValue) + 1) % VOICE_SPEEDS.size]
                        // Before preparation there is no player, so only the label changes here.
                        player.value?.let { applySpeed(playing, it, speed.floatValue) }
                    },
                )
            }
        }
    }
}
