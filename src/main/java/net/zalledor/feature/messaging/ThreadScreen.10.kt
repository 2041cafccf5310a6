/*
 * Draws one chat message as a rounded, width-capped bubble from a BubbleView, plus a private
 * pill-shaped day divider. The bubble stacks sender, forwarded header, quote, attachments, text
 * and a footer row, in that order. Every gesture is handed back to the caller through the on*
 * lambdas, except opening a document, which launches here in a composition-scoped coroutine and
 * reports failure through the local toast. An open-once message replaces both the attachments and
 * the text with ViewOnceBody. Attachments are split into ready photos, which go to AlbumGrid, and
 * everything else, which is chosen row by row on upload state and kind.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.Messaging

/** One message's bubble: sender, quote, attachments, text and the footer line. */
@Composable
fun BubbleCard(
    messaging: Messaging,
    view: BubbleView,
    design: ChatDesign,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    onDouble: () -> Unit = {},
    onLong: () -> Unit = {},
    onQuote: () -> Unit = {},
    onCancelFile: (Int) -> Unit = {},
    onOpenOnce: () -> Unit = {},
    onPhoto: (List<String>, Int) -> Unit = { _, _ -> },
    onVideo: (String) -> Unit = {},
) {
    // The context and the toaster are read once per composition so the document-open handler below
    // can capture them and use them as remember keys.
    val context = LocalContext.current
    // A scope for the document opener.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Hug the content; cap the width at 300dp.
    val bubbleModifier = modifier
        .widthIn(max = 300.dp)
        .clip(RoundedCornerShape(T.rSm))
        // User-picked custom colors only where the theme is painted.
        val bg: Color = when {
            // The branch order matters: a painted theme always wins over the Material defaults,
            // and mine decides which of the two design color pairs is used. With painted false and
            // mine true the bubble takes primaryContainer; with both false it takes surface.
            design.painted && view.mine -> designColor(design.mine, design.mineDark)
            design.painted -> designColor(design.theirs, design.theirsDark)
            view.mine -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surface
        }
    // The background comes after the clip so the fill follows the rounded corners.
    // combinedClickable comes before the padding, so the padded edge of the bubble also takes
    // taps, double-taps and long-presses.
    Column(
        bubbleModifier
            .background(bg)
            // One gesture hub for tap, double-tap and long-press.
            .combinedClickable(
                onClick = onTap, onDoubleClick = onDouble, onLongClick = onLong,
            )
            .padding(horizontal = T.s3, vertical = T.s2),
    ) {
        // Sender name, with an optional badge after it.
        view.sender?.let { sender ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The sender line appears only when view.sender is non-null, and the badge can
                // appear only alongside a sender.
                Text(sender, color = Ink.accent, style = TypeScale.caption)
                view.badge?.let { badge ->
                    Text(" · " + badge, color = Ink.warn, style = TypeScale.caption)
                }
            }
        }
        // forwarded header — small, quiet, above the quote.
        view.forwarded?.let { forwarded ->
            Text(forwarded, color = Ink.quiet, style = TypeScale.caption)
        }
        // Quote block — a tap calls onQuote.
        if (view.quoteText != null) {
            // As in the bubble, clip precedes background and clickable precedes the inner padding,
            // so the whole rounded quote block responds to a tap.
            Column(
                Modifier
                    .padding(bottom = T.s1)
                    .clip(RoundedCornerShape(T.rXs))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = onQuote)
                    .padding(T.s2),
            ) {
                // A null quoteSender still renders an empty caption line, so the quote keeps the
                // same height as one with a sender.
                Text(view.quoteSender ?: "", color = Ink.accent, style = TypeScale.caption)
                // The enclosing null check on quoteText is what allows the !! here. maxLines = 2
                // caps a long quote at two lines.
                Text(view.quoteText!!, color = Ink.secondary, style = TypeScale.caption, maxLines = 2)
            }
        }
        // Open-once — a dedicated body owns the one-tap reveal; no media mounts.
        view.viewOnce?.let { viewOnce ->
            ViewOnceBody(viewOnce, onOpenOnce)
        }
        // Attachments, by kind. Skipped for open-once.
        if (view.viewOnce == null) {
        // A photo is an image that already has a fileId. An image still uploading has an empty
        // fileId and falls through to the per-attachment branches below. For example, [image "a",
        // image "", voice] yields photos = [a].
        val photos = view.attachments.filter { it.kind == "image" && it.fileId.isNotEmpty() }
        if (photos.isNotEmpty()) {
            // Remember the tap handler keyed on the photo list so AlbumGrid's
            // tiles get a stable lambda.
            val onPhotoTap = remember(onPhoto, photos) { { idx: Int -> onPhoto(photos.map { it.fileId }, idx) } }
            // The tap handler hands onPhoto every photo id plus the tapped index, so tapping the
            // second tile of [a, b] calls onPhoto([a, b], 1).
            AlbumGrid(messaging, photos, onPhotoTap)
        }
        // filterNot uses exactly the photo predicate, so every attachment is drawn once, either in
        // the grid or here. The when order matters: empty-fileId checks come before kind, so an
        // uploading video shows the upload row rather than VideoTile.
        view.attachments.filterNot { it.kind == "image" && it.fileId.isNotEmpty() }.forEach { k ->
            when {
                // Uploading: the label, a progress bar and a cancel button.
                k.fileId.isEmpty() && k.percent != null -> {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        // weight with fill = false lets the column shrink to its content next to
                        // the cancel button while never dropping below 160dp.
                        androidx.compose.foundation.layout.Column(
                            Modifier
                                .weight(1f, fill = false)
                                .widthIn(min = 160.dp),
                        ) {
                            Text(k.label, style = net.zalledor.design.TypeScale.caption,
                                color = net.zalledor.design.Ink.secondary, maxLines = 1)
                            // Stable lambda keyed on the attachment, so the bar
                            // reads the progress when it draws.
                            val progressFn: () -> Float = remember(k) { { k.percent!! / 100f } }
                            // progressFn maps percent from 0–100 to 0–1, so 45 becomes 0.45f. The
                            // branch condition guarantees percent is non-null when this row is
                            // built.
                            androidx.compose.material3.LinearProgressIndicator(
                                progress = progressFn,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = T.s1),
                            )
                            // A null progressLabel renders as an empty caption beneath the bar.
                            Text(k.progressLabel ?: "", style = net.zalledor.design.TypeScale.caption,
                                color = net.zalledor.design.Ink.quiet)
                        }
                        // Cancel reports the attachment's multiIndex, not its position in this
                        // filtered list.
                        val onCancel: () -> Unit = remember(onCancelFile, k) {
                            { onCancelFile(k.index) }
                        }
                        androidx.compose.material3.IconButton(onClick = onCancel) {
                            // The cancel icon takes its accessibility label from messaging.line,
                            // so the label follows the chosen language.
                            Icon(NIcons.close,
                                contentDescription = messaging.line(K.mediaCancelUpload),
                                tint = net.zalledor.design.Ink.secondary)
                        }
                    }
                }
                // Still uploading without progress — a caption label.
                k.fileId.isEmpty() ->
                    Text(k.label, style = net.zalledor.design.TypeScale.caption,
                        color = net.zalledor.design.Ink.secondary)
                // This branch is reached only with a non-empty fileId, because both empty-fileId
                // cases are handled above.
                k.kind == "video" -> {
                    val fileId = k.fileId
                    // The handler reads k.fileId when it is tapped. Keying remember on onVideo and
                    // k rebuilds it when either changes.
                    val onVideoTap: () -> Unit = remember(onVideo, k) { { onVideo(k.fileId) } }
                    VideoTile(messaging, fileId, onVideoTap)
                }
                // Voice attachments get their own row, which is given the whole attachment.
                k.kind == "voice" -> VoiceRow(messaging, k)
                else -> {
                    // Every remaining ready attachment lands here: any kind other than image,
                    // video or voice that has a fileId.
                    val ct = k.contentType
                    val sz = k.sizeBytes
                    // Click handler keyed on everything it captures.
                    val onDocTap: () -> Unit = remember(scope, messaging, k, context, toaster) {
                        {
                            // Open the file attachment; a failure shows a toast.
                            scope.launch {
                                // runCatching inside the launched coroutine turns an exception
                                // from openAttachment into a toast instead of letting it escape
                                // the scope.
                                runCatching {
                                    openAttachment(messaging, k, context, toaster)
                                }.onFailure {
                                    // When the exception has no message, the toast ends with
                                    // "error".
                                    toaster.show("Couldn't open that file — ${it.message ?: "error"}")
                                }
                            }
                        }
                    }
                    // DocRow gets the content type and size as separate arguments alongside the
                    // attachment itself.
                    DocRow(messaging, k, ct, sz, onDocTap)
                }
            }
        }
        } // end not-open-once attachments
        // Message text; a deleted message is shown quiet.
        if (view.text.isNotEmpty() && view.viewOnce == null) {
            // Text is hidden for open-once messages and skipped when empty. A deleted message
            // keeps its text but drops to the quiet ink.
            Text(
                text = view.text,
                color = if (view.deleted) net.zalledor.design.Ink.quiet
                        else net.zalledor.design.Ink.primary,
                style = net.zalledor.design.TypeScale.body,
            )
        }
        // Footer: markers, time and status, aligned to the end.
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // The reminder, pin and star markers are drawn in this fixed order as 12dp quiet icons
            // before the edited tag and the time.
            if (view.reminder != null) {
                Icon(NIcons.alarm, contentDescription = messaging.line(K.chatReminderCancel),
                    modifier = Modifier.size(12.dp), tint = net.zalledor.design.Ink.quiet)
            }
            if (view.pinned) {
                Icon(NIcons.pin, contentDescription = messaging.line(K.messagePinnedLabel),
                    modifier = Modifier.size(12.dp), tint = net.zalledor.design.Ink.quiet)
            }
            if (view.starred) {
                // With a null contentDescription, accessibility services pass over the star icon.
                Icon(NIcons.star, contentDescription = null,
                    modifier = Modifier.size(12.dp), tint = net.zalledor.design.Ink.quiet)
            }
            // "edited" tag shown before the timestamp.
            if (view.edited) {
                // The trailing space separates the edited tag from the timestamp that follows.
                Text(messaging.line(K.chatEdited) + " ",
                    style = net.zalledor.design.TypeScale.caption, color = net.zalledor.design.Ink.quiet)
            }
            // a fixed LTR group inside the RTL line.
            net.zalledor.design.LtrText(view.time, style = net.zalledor.design.TypeScale.caption,
                color = net.zalledor.design.Ink.quiet)
            // A status is prefixed with " · ", and view.failed switches it to the bad ink.
            view.status?.let { status ->
                Text(" · " + status,
                    style = net.zalledor.design.TypeScale.caption,
                    color = if (view.failed) net.zalledor.design.Ink.bad
                            else net.zalledor.design.Ink.quiet)
            }
        }
    }
}

/** The colored day-divider. */
@Composable
private fun DateSeparator(scheme: ColorScheme, label: String) {
    // The color scheme is passed in rather than read from MaterialTheme, so the caller chooses
    // which scheme colors the divider.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = T.s2),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = TypeScale.caption,
            color = scheme.onSurfaceVariant,
            modifier = Modifier
                .background(scheme.surfaceVariant, androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
                .padding(horizontal = T.s3, vertical = 3.dp),
        )
    }
}
