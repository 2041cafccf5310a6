/*
 * How a bubble shows its attachments by kind. AlbumGrid lays out up to four photos in the rows
 * albumRows gives, the last tile counting the ones left out; VideoTile is a tappable play tile;
 * VoiceRow plays a voice note through the one shared NowPlaying player, with its wave and
 * length; DocRow names a document with its size and type.
 */
package net.zalledor.feature.messaging

import android.media.MediaPlayer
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
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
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

/** A voice note: play or pause, its wave and its length. Only one note plays at a time. */
@Composable
fun VoiceRow(m: Messaging, a: AttachmentView) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    var playing by remember { mutableStateOf(false) }
    DisposableEffect(a.fileId) { VoiceRowDisposer(a) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            if (playing && NowPlaying.owner == a.fileId) {
                NowPlaying.stop()
                playing = false
            } else {
                scope.launch {
                    runCatching { m.fileUrl(a.fileId) }.onSuccess { url ->
                        NowPlaying.stop()
                        NowPlaying.player = MediaPlayer().apply {
                            setDataSource(url)
                            setOnCompletionListener { playing = false; NowPlaying.stop() }
                            setOnPreparedListener { it.start() }
                            prepareAsync()
                        }
                        NowPlaying.owner = a.fileId
                        playing = true
                    }.onFailure { toaster.show(failureText(it, m.s)) }
                }
            }
        }) {
            Icon(if (playing) NIcons.Minus else NIcons.play, m.line(if (playing) K.mediaPause else K.mediaPlay), tint = Ink.accent)
        }
        Row(Modifier.height(24.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            waveBars(a.waveform, 24).forEach { level ->
                Box(Modifier.width(3.dp).fillMaxHeight(level).background(if (playing) Ink.accent else Ink.quiet))
            }
        }
        Spacer(Modifier.width(T.s2))
        LtrText(a.duration ?: a.label, TypeScale.caption, Ink.quiet)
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
