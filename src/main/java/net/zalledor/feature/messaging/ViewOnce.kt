/*
 * Compose UI for view-once messages: a bubble body, a composer toggle chip, a full-screen viewer
 * and an in-app video player, plus a helper that finds the hosting Activity. The bubble and chip
 * only report taps through their callbacks and keep no state of their own. The viewer takes an
 * already opened ViewOnceOpen and picks a text card, a failure note, an image or PlatformPlayer
 * from its kind and url. Replies and closing go back to the caller through onReply and onClose.
 * openOnce opens a once message for that viewer, keeping the screen from capture meanwhile. All
 * visible strings come from Messaging.line with K keys.
 */
package net.zalledor.feature.messaging

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.ViewOnceOpen
import net.zalledor.shared.messaging.ViewOnceView
import net.zalledor.shared.messaging.consume
import net.zalledor.shared.messaging.consumeFailure

/** Walks the [ContextWrapper] chain to the hosting [Activity], or null if there is none. */
fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** Body of a view-once message bubble: an eye icon with its label and status line. */
@Composable
fun ViewOnceBody(v: ViewOnceView, onOpen: () -> Unit) {
    Row(
        // Only tappable while the message can still be opened.
        modifier = Modifier
            .then(if (v.canOpen) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(vertical = T.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon turns quiet once the message has been opened. It has no content description
        // because the label text beside it carries the meaning.
        Icon(
            NIcons.eye,
            contentDescription = null,
            tint = if (v.opened) Ink.quiet else Ink.accent,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(T.s3))
        // The label sits above the status line, and only the status is in the quiet caption style.
        Column {
            Text(v.label, color = Ink.primary, style = TypeScale.body)
            Text(v.status, color = Ink.quiet, style = TypeScale.caption)
        }
    }
}

/** View-once toggle chip in the composer, filled with the accent colour while on. */
@Composable
fun ViewOnceChip(m: Messaging, on: Boolean, onTap: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple stay
    // inside the pill.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (on) Ink.accent else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onTap)
            .padding(horizontal = T.s3, vertical = T.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While the chip is on, the icon and text use the surface colour so they stay readable on
        // the accent fill.
        Icon(
            NIcons.eye,
            contentDescription = null,
            tint = if (on) MaterialTheme.colorScheme.surface else Ink.secondary,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(T.s2))
        Text(
            m.line(K.viewOnceChip),
            color = if (on) MaterialTheme.colorScheme.surface else Ink.secondary,
            style = TypeScale.caption,
        )
    }
}

/**
 * Shows an opened view-once message full-screen in a dialog with a close button.
 * Images and videos sit on a dark background; text is shown as a card with a reply field.
 */
@Composable
fun ViewOnceViewer(m: Messaging, opened: ViewOnceOpen, onReply: (String) -> Unit, onClose: () -> Unit) {
    // The draft reply lives only as long as this viewer stays in composition and is cleared after
    // each send.
    var reply by remember { mutableStateOf("") }
    // Every kind except "text" counts as media, so "image", "video" or any other value gets the
    // dark background and light controls.
    val dark = opened.kind != "text"
    // With the platform default width turned off and decorFitsSystemWindows set to false, the
    // dialog can fill the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().background(if (dark) T.ink else MaterialTheme.colorScheme.background)) {
            Row(Modifier.padding(horizontal = T.s3, vertical = T.s2), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(NIcons.close, contentDescription = m.line(K.close), tint = if (dark) T.inkOnDark else Ink.primary)
                }
                Text(m.line(K.viewOnceReading), color = if (dark) T.inkOnDark3 else Ink.quiet, style = TypeScale.caption)
            }
            // The weight lets the content take all the height left between the top bar and the
            // optional reply row.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The branches are checked in order, so a text message is shown even when url is
                // null, and the later url!! calls run only after the null case has been ruled out.
                when {
                    opened.kind == "text" -> Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(T.s5),
                    ) { NCard { Text(opened.body, color = Ink.primary, style = TypeScale.body) } }

                    opened.url == null -> Text(
                        m.line(K.viewOnceOpenFailed),
                        color = T.inkOnDark,
                        style = TypeScale.body,
                    )

                    // The bitmap is remembered under the url with a "once-" prefix. If it comes
                    // back null, nothing is drawn.
                    opened.kind == "image" -> rememberBitmap("once-${opened.url}") { opened.url!! }
                        ?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }

                    else -> PlatformPlayer(opened.url!!, Modifier.fillMaxSize())
                }
            }
            // Text messages get a reply field; media ones don't.
            if (opened.kind == "text") {
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(T.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = reply,
                        onValueChange = { reply = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(m.line(K.messageHint)) },
                        maxLines = 4,
                    )
                    // Blank drafts are blocked twice, once by enabled and again inside onClick. A
                    // draft of "  hi " is sent as "hi" and then the field is cleared.
                    IconButton(
                        onClick = { if (reply.isNotBlank()) { onReply(reply.trim()); reply = "" } },
                        enabled = reply.isNotBlank(),
                    ) { Icon(NIcons.send, contentDescription = m.line(K.messageSend), tint = Ink.accent) }
                }
            }
        }
    }
}

/**
 * In-app video playback via Android's [VideoView]; playback stops when the composable leaves
 * or the url changes.
 */
@Composable
fun PlatformPlayer(url: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keying remember on url builds a new VideoView with its own controller whenever the url
    // changes.
    val view = remember(url) {
        VideoView(ctx).apply {
            val controller = MediaController(ctx)
            // The controller is anchored to the VideoView itself, so its playback controls appear
            // over the video.
            controller.setAnchorView(this)
            setMediaController(controller)
            setVideoURI(Uri.parse(url))
            // Playback starts on its own once the media is prepared, with no user action needed.
            setOnPreparedListener { start() }
        }
    }
    // Keyed on the same url as the view, this stops the old playback when the url changes or the
    // player leaves composition.
    DisposableEffect(url) { onDispose { view.stopPlayback() } }
    // The factory hands over the remembered VideoView instead of creating one, so stopPlayback
    // above acts on the same instance that is on screen.
    key(url) { AndroidView(factory = { view }, modifier = modifier) }
}

/**
 * Opens the once message [id] into [viewing]. While it shows, the screen is kept from capture, and
 * a screenshot taken anyway is announced in the chat; a failure to open is told.
 */
internal fun openOnce(
    guard: CaptureGuard,
    scope: CoroutineScope,
    chat: ChatThread,
    tick: MutableIntState,
    toast: Toaster,
    messaging: Messaging,
    viewing: MutableState<Pair<String, ViewOnceOpen>?>,
    id: String,
) {
    scope.launch {
        try {
            val opened = chat.consume(id)
            guard.begin { scope.launch { announceOnce(chat, id, tick) } }
            viewing.value = id to opened
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            toast.show(chat.consumeFailure(e))
        }
        tick.intValue++
    }
}
