/*
 * The thread's full-screen viewers: MediaViewer pages through a message's photos and can start a
 * reply to the one shown, or save it; VideoViewer plays one video from its address in VideoPlayer,
 * with a heart and a forward when the screen wires them, saves it, and offers the player's tour
 * once; HeartBurst pops a heart over the screen each time its count grows.
 */
package net.zalledor.feature.messaging

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.photoOf
import net.zalledor.shared.store.CoachTours

/** The photos [files] of one message, from [index]; [onReply] and [onSave] get the one shown. */
@Composable
fun MediaViewer(
    m: Messaging,
    files: List<String>,
    index: Int,
    onReply: (Int) -> Unit,
    onSave: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The start page is clamped into the list, so an index past the end opens on the last photo:
    // index 7 with 5 files opens page 4. The page count is read through a lambda, so it follows
    // the current size of files.
    val pager = rememberPagerState(initialPage = index.coerceIn(0, files.lastIndex), pageCount = { files.size })
    // Both flags off let the dialog span the whole screen and draw behind the system bars. A back
    // press or a tap outside calls onClose.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(Modifier.fillMaxSize().background(T.ink)) {
            Row(Modifier.fillMaxWidth().padding(T.s2), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(NIcons.close, m.line(K.close), tint = T.inkOnDark) }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // Pager pages count from zero and the label counts from one, so page 0 of 3
                    // photos asks photoOf(1, 3).
                    LtrText(m.photoOf(pager.currentPage + 1, files.size), TypeScale.label, T.inkOnDark)
                }
                // The reply gets the page's index before the viewer closes, so the caller knows
                // which photo is quoted.
                IconButton(onClick = { onReply(pager.currentPage); onClose() }) {
                    Icon(NIcons.reply, m.line(K.chatReply), tint = T.inkOnDark)
                }
                // Unlike reply, saving leaves the viewer open on the same page.
                if (canSave) IconButton(onClick = { onSave(pager.currentPage) }) { Icon(NIcons.save, m.line(K.mediaSaveToPhone), tint = T.inkOnDark) }
            }
            HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { page ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { RemoteImage(m, files[page]) }
            }
        }
    }
}

/** Plays the video [fileId]; the heart and the forward show only when wired. */
@Composable
fun VideoViewer(
    m: Messaging,
    fileId: String,
    onHeart: (() -> Unit)?,
    onForward: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // The address starts as null and is fetched again whenever fileId changes. A failed fetch also
    // leaves it null, so the placeholder text stays in place of the player.
    val url by produceState<String?>(null, fileId) { value = runCatching { m.fileUrl(fileId) }.getOrNull() }
    val context = LocalContext.current
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    // One coach runner lives for as long as the viewer is shown, so its targets and any open tour
    // survive recomposition.
    val coach = remember { CoachRunner(m) }
    // Runs once each time the viewer enters the screen. The 400 ms wait comes before the runner is
    // offered the video tour.
    LaunchedEffect(Unit) { delay(400); coach.offer(coach.tours.video()) }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(Modifier.fillMaxSize().background(T.ink)) {
            Row(Modifier.fillMaxWidth().padding(T.s2), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(NIcons.close, m.line(K.close), tint = T.inkOnDark) }
                Box(Modifier.weight(1f))
                // Each optional button is composed only when its callback is given, so a null
                // callback leaves no empty slot.
                onHeart?.let { IconButton(onClick = it) { Icon(Icons.Filled.Favorite, m.line(K.chatQuickReactions), tint = T.inkOnDark) } }
                onForward?.let { IconButton(onClick = it) { Icon(NIcons.forward, m.line(K.chatForward), tint = T.inkOnDark) } }
                // The save runs in the viewer's own scope, so it is cancelled if the viewer leaves
                // the screen mid-save.
                if (canSave) IconButton(onClick = { scope.launch { saveVideo(toaster, m, context, fileId) } }) { Icon(NIcons.save, m.line(K.mediaSaveToPhone), tint = T.inkOnDark) }
            }
            // Registers the player area under CoachTours.PLAYER, so a tour step can point at it.
            Box(Modifier.weight(1f).fillMaxWidth().coachTarget(coach.targets, CoachTours.PLAYER), contentAlignment = Alignment.Center) {
                url?.let { VideoPlayer(m, it, onHeart, Modifier.fillMaxSize()) }
                    ?: Text(m.line(K.messageAttachmentVideo), color = T.inkOnDark, style = TypeScale.body)
            }
        }
        // Composed after the column, so the coach host is drawn over the viewer's content.
        CoachHost(coach)
    }
}

/** A heart that grows and fades over the screen each time [count] goes up. */
@Composable
fun HeartBurst(count: Int) {
    // The animation value runs from 1, just fired, down to 0; at 0 nothing is drawn.
    val shown = remember { Animatable(0f) }
    // Keyed on count, so each change restarts the burst. A rise during a running burst cancels it
    // and snaps the value back to 1.
    LaunchedEffect(count) {
        // The starting count of 0 draws no heart when the screen first shows.
        if (count == 0) return@LaunchedEffect
        shown.snapTo(1f)
        shown.animateTo(0f)
    }
    // At 0 the box is dropped from composition entirely, not merely made transparent.
    if (shown.value > 0f) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = null,
                tint = Ink.bad,
                modifier = Modifier.size(96.dp).graphicsLayer {
                    // As the value falls from 1 to 0, the heart fades while it grows from 1× to
                    // 2×. At a value of 0.25 it is drawn at alpha 0.25 and scale 1.75.
                    alpha = shown.value
                    scaleX = 2f - shown.value
                    scaleY = 2f - shown.value
                },
            )
        }
    }
}
