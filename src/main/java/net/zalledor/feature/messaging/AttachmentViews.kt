/*
 * How a bubble shows its attachments by kind. AlbumGrid lays out up to four photos in the rows
 * albumRows gives, the last tile counting the ones left out; VideoTile is a tappable play tile;
 * VoiceRow plays a voice note through the one shared NowPlaying player, with its wave, its length
 * and its speed, from the point a tap or a drag on the wave picks; DocRow names a document with
 * its size and type.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.delay
import net.zalledor.shared.messaging.VOICE_SPEEDS
import net.zalledor.shared.messaging.formatDuration
import net.zalledor.shared.messaging.voiceSpeedLabel
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.albumHidden
import net.zalledor.shared.messaging.albumRows
import net.zalledor.shared.messaging.docLine
import net.zalledor.shared.messaging.waveBars

/** Up to four of [photos]; a tap hands on the tapped one's index. */
@Composable
fun AlbumGrid(m: Messaging, photos: List<AttachmentView>, onTap: (Int) -> Unit) {
    val hidden = albumHidden(photos.size)
    Column(verticalArrangement = Arrangement.spacedBy(T.s1)) {
        for (row in albumRows(photos.size)) {
            Row(horizontalArrangement = Arrangement.spacedBy(T.s1)) {
                for (i in row) {
                    Box(Modifier.clip(RoundedCornerShape(T.rXs)).clickable { onTap(i) }, contentAlignment = Alignment.Center) {
                        RemoteImage(m, photos[i].fileId)
                        if (i == 3 && hidden > 0) LtrText("+$hidden", TypeScale.heading, T.inkOnDark)
                    }
                }
            }
        }
    }
}

/** A video's tile; a tap opens the player. */
@Composable
fun VideoTile(m: Messaging, fileId: String, onTap: () -> Unit) {
    Box(
        Modifier.size(200.dp, 140.dp).clip(RoundedCornerShape(T.rXs)).background(T.ink).clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) { Icon(NIcons.play, m.line(K.mediaPlay), tint = T.inkOnDark, modifier = Modifier.size(40.dp)) }
}

/**
 * A voice note: play or pause, its wave and its length (its position while it plays), and its
 * speed. A tap on the wave, or a drag across it, plays from that point. Only one note plays at a
 * time.
 */
@Composable
fun VoiceRow(m: Messaging, a: AttachmentView) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val playing = remember { mutableStateOf(false) }
    val played = remember { mutableFloatStateOf(0f) }
    val position = remember { mutableLongStateOf(0L) }
    val speed = remember { mutableStateOf(1f) }
    val scrub = remember { mutableStateOf<Float?>(null) }
    DisposableEffect(a.fileId) { VoiceRowDisposer(a) }
    // The position follows the player while this note plays.
    LaunchedEffect(playing.value) {
        while (playing.value) {
            NowPlaying.player?.takeIf { NowPlaying.owner == a.fileId }?.let { p ->
                runCatching { if (p.duration > 0) { position.longValue = p.currentPosition.toLong(); played.floatValue = p.currentPosition.toFloat() / p.duration } }
            }
            delay(100)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            if (playing.value && NowPlaying.owner == a.fileId) {
                NowPlaying.stop()
                playing.value = false
            } else {
                voiceRowSeek(a, played, position, scope, m, toaster, speed, playing, played.floatValue)
            }
        }) {
            Icon(if (playing.value) Icons.Rounded.Pause else NIcons.play, m.line(if (playing.value) K.mediaPause else K.mediaPlay), tint = Ink.accent)
        }
        val shown = scrub.value ?: played.floatValue
        Row(
            Modifier.height(24.dp).semantics { contentDescription = m.line(K.voiceNote) }
                .pointerInput(a.fileId, VoiceRowTapSeek(rtl, a, played, position, scope, m, toaster, speed, playing))
                .pointerInput(a.fileId, VoiceRowDragSeek(rtl, scrub, a, played, position, scope, m, toaster, speed, playing)),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val bars = waveBars(a.waveform, 24)
            bars.forEachIndexed { i, level ->
                Box(Modifier.width(3.dp).fillMaxHeight(level).background(if (i < shown * bars.size) Ink.accent else Ink.quiet))
            }
        }
        Spacer(Modifier.width(T.s2))
        LtrText(if (playing.value) formatDuration(position.longValue) else a.duration ?: a.label, TypeScale.caption, Ink.quiet)
        // The speed steps through VOICE_SPEEDS and goes to the note playing at once.
        Text(
            m.voiceSpeedLabel(speed.value), style = TypeScale.caption, color = Ink.accent,
            modifier = Modifier.padding(start = T.s2).clickable {
                speed.value = VOICE_SPEEDS[(VOICE_SPEEDS.indexOf(speed.value) + 1) % VOICE_SPEEDS.size]
                NowPlaying.player?.takeIf { NowPlaying.owner == a.fileId }?.let { applySpeed(playing, it, speed.value) }
            },
        )
    }
}

/** A document: its name, then its size and type; a tap opens it. */
@Composable
fun DocRow(m: Messaging, a: AttachmentView, contentType: String?, sizeBytes: Long?, onTap: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(T.rXs)).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onTap).padding(T.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(NIcons.document, null, tint = Ink.accent, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(T.s2))
        Column {
            Text(a.label, style = TypeScale.label, color = Ink.primary, maxLines = 1)
            Text(m.docLine(contentType, a.label, sizeBytes), style = TypeScale.caption, color = Ink.quiet)
        }
    }
}
