/*
 * Turns picked or captured content URIs into outgoing files and provides the attach UI around
 * them. The launchers from rememberAttachers hand URIs to take, which resolves them on the IO
 * dispatcher through outgoing (name, size, in-memory or lazy source, poster via posterOf) and
 * passes the survivors to onPicked. AttachSheet only fires one of the Attachers lambdas.
 * AttachTray and StagedThumb show the staged list, and StagedPreview edits it and reports back
 * through onDone. The camera flows rely on cacheUri running at launch so the result callback finds
 * the matching URI in cameraUri.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.humanFileSize
import net.zalledor.shared.messaging.photoOf
import net.zalledor.shared.messaging.trayItem

/** Turns one picked URI into an outgoing file, named and sized through the content resolver. */
fun outgoing(context: Context, uri: Uri, fallback: String): OutgoingFile? {
    // The name starts as the fallback and changes only if the resolver reports a non-null display
    // name; size -1 means still unknown.
    var name = fallback
    var size = -1L
    // The projection order fixes the column indexes: 0 is the display name and 1 is the size. A
    // null cursor leaves both defaults in place.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)?.let { name = it }
                // A provider may leave SIZE null; the isNull check then keeps -1 so the descriptor
                // stat below runs.
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
    // For example, the fallback "photo" with a MIME type whose extension is jpg becomes
    // "photo.jpg". A name that already has a dot anywhere is left as it is.
    if ('.' !in name) {
        // No extension in the name: take one from the MIME type.
        MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))?.let { name = "$name.$it" }
    }
    // This runs only when the size is still unknown. If no descriptor can be opened, the function
    // returns null and mapNotNull in take drops the URI.
    if (size < 0) context.contentResolver.openFileDescriptor(uri, "r")?.use { size = it.statSize } ?: return null
    // The threshold is 8,388,608 bytes, and a file of exactly that size is still read into memory.
    // A null input stream makes file null, and null is returned.
    val file = if (size <= 8L * 1024 * 1024) {
        // Up to 8 MB: read into memory now.
        context.contentResolver.openInputStream(uri)?.use { OutgoingFile(it.readBytes(), name) }
    } else {
        // Larger files are read from the URI when needed.
        OutgoingFile(UriSource(context, uri, size), name)
    }
    // A video travels with a poster frame.
    if (file?.kind == "video") file.poster = posterOf(context, uri)
    return file
}

/**
 * A poster frame for one video: the first frame as JPEG bytes, scaled down so its
 * longest side is at most 720 px. Null when no frame can be read.
 */
fun posterOf(context: Context, uri: Uri): ByteArray? = runCatching {
    // The finally block releases the retriever on every path, including the early return and any
    // thrown exception.
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, uri)
        // Because runCatching is inline, this return exits posterOf itself with null, skipping the
        // compression; the retriever is still released.
        val frame = retriever.getFrameAtTime(0L) ?: return null
        val longest = maxOf(frame.width, frame.height)
        // For example, a 1920×1080 frame gives scale 0.375 and a 720×405 poster. A 640×480 frame
        // gives a scale above 1 and is kept as is, so it is never upscaled.
        val scale = 720f / longest
        val poster = if (scale < 1f) {
            Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true)
        } else {
            frame
        }
        // The poster is encoded as JPEG at quality 80.
        ByteArrayOutputStream().also { poster.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    } finally {
        retriever.release()
    }
}.getOrNull()

/**
 * Returns four launch lambdas whose results all go through take. That function converts the URIs
 * off the main thread and calls onPicked on the composition's coroutine scope. A cancelled pick or
 * capture calls nothing.
 */
@Composable
fun rememberAttachers(onPicked: (List<OutgoingFile>) -> Unit): Attachers {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolver reads run on the IO dispatcher, never on the compose thread.
    fun take(uris: List<Uri>, fallback: String) {
        // A cancelled picker delivers an empty list, which ends here, so a pick never produces an
        // empty onPicked call. A call can still be empty if every URI fails in outgoing.
        if (uris.isEmpty()) return
        scope.launch {
            // withContext returns the converted list to the scope's own dispatcher before onPicked
            // runs.
            onPicked(withContext(Dispatchers.IO) { uris.mapNotNull { outgoing(context, it, fallback) } })
        }
    }
    // The file the camera writes into, served through the file provider. Holds the
    // latest capture only.
    val cameraUri = rememberSaveable(
        saver = Saver<Array<Uri?>, Uri>(save = { it[0] }, restore = { arrayOf<Uri?>(it) }),
    ) { arrayOfNulls<Uri>(1) }
    // Each call creates a new timestamp-named file under cacheDir/camera and stores its URI before
    // the launcher starts, so the result callback reads the URI of this capture. FileProvider
    // throws if the authority string does not match a configured provider.
    fun cacheUri(suffix: String): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "${System.currentTimeMillis()}.$suffix")
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file).also { cameraUri[0] = it }
    }

    // Selection is capped at 20 items. The "photo" fallback name is used even for videos picked
    // here.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(20),
    ) { uris -> take(uris, "photo") }
    // TakePicture reports success as a Boolean; on false nothing is staged. The URI read here is
    // the one set by cacheUri("jpg").
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) cameraUri[0]?.let { take(listOf(it), "photo") }
    }
    // The capture flow is the same, but the file comes from cacheUri("mp4") and the fallback name
    // is "video".
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { taken ->
        if (taken) cameraUri[0]?.let { take(listOf(it), "video") }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        take(uris, "file")
    }

    // camera and video call cacheUri at the moment they launch, so every capture writes to a fresh
    // cache file.
    return Attachers(
        photos = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
        camera = { takePicture.launch(cacheUri("jpg")) },
        video = { takeVideo.launch(cacheUri("mp4")) },
        file = { pickFile.launch(arrayOf("*/*")) },
    )
}

/** The sheet behind the paperclip: camera, photos, video and file. */
@Composable
fun AttachSheet(m: Messaging, a: Attachers, onDismiss: () -> Unit) {
    // The runner is remembered for the sheet's lifetime. The effect runs once each time the sheet
    // enters composition and offers the attachSheet tour after 400 ms.
    val runner = remember { CoachRunner(m) }
    LaunchedEffect(Unit) {
        delay(400)
        runner.offer(runner.tours.attachSheet())
    }
    NSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
            // Only the camera row registers runner.targets under "attach.first"; the others pass
            // null. A click dismisses the sheet first and then runs the launcher lambda.
            @Composable
            fun row(icon: ImageVector, label: K, go: () -> Unit) {
                Row(
                    Modifier.fillMaxWidth()
                        .heightIn(min = T.tapMin)
                        .coachTarget(
                            if (label == K.mediaAttachCamera) runner.targets else null, "attach.first",
                        )
                        .clickable { onDismiss(); go() }
                        .padding(vertical = T.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(T.s12)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) { Icon(icon, null, Modifier.size(22.dp), tint = Ink.accent) }
                    Spacer(Modifier.width(T.s4))
                    Text(m.line(label), style = TypeScale.label, color = Ink.primary)
                }
            }
            row(NIcons.camera, K.mediaAttachCamera, a.camera)
            row(NIcons.image, K.mediaAttachPhotos, a.photos)
            row(NIcons.video, K.mediaAttachVideo, a.video)
            row(NIcons.attach, K.mediaAttachFile, a.file)
        }
        // CoachHost sits after the column, inside the same sheet.
        CoachHost(runner)
    }
}

/**
 * The staged files above the composer: tapping one opens it, the disc in its corner
 * removes it.
 */
@Composable
fun AttachTray(m: Messaging, files: List<OutgoingFile>, onOpen: (Int) -> Unit, onRemove: (Int) -> Unit) {
    // Each cell is side plus T.s2 square. The thumbnail is padded by T.s2 at the top and end, so
    // the T.s6 remove disc pinned to the top end overlaps that margin rather than the preview.
    val side = T.s12 + T.s6
    LazyRow(
        Modifier.fillMaxWidth().height(side + T.s2),
        horizontalArrangement = Arrangement.spacedBy(T.s2),
    ) {
        // The callbacks get the 0-based index, while trayItem receives a 1-based position and the
        // total count.
        items(files.size) { i ->
            val file = files[i]
            Box(Modifier.size(side + T.s2), contentAlignment = Alignment.TopStart) {
                // The remove control gets its own space at the top end instead of
                // covering the preview's corner.
                Box(
                    Modifier.padding(top = T.s2, end = T.s2)
                        .clip(RoundedCornerShape(T.rSm))
                        .clickable { onOpen(i) }
                        .semantics { contentDescription = m.trayItem(i + 1, files.size, file.name) },
                ) { StagedThumb(file, side = side) }
                // The disc is drawn after the thumbnail, so it stacks above it and takes taps in
                // the overlap.
                Box(
                    Modifier.align(Alignment.TopEnd).size(T.s6)
                        .clip(CircleShape)
                        .background(T.surfaceInk)
                        .border(1.dp, T.inkOnDark, CircleShape)
                        .clickable { onRemove(i) }
                        .semantics { contentDescription = m.line(K.mediaRemove) },
                    contentAlignment = Alignment.Center,
                ) { Icon(NIcons.close, null, Modifier.size(14.dp), T.inkOnDark) }
            }
        }
    }
}

/**
 * A preview in the tray: an image, the poster frame of a video, or an icon for the
 * file's kind.
 *
 * Decoded once per file at a reduced size; a decode that fails falls back to the icon.
 */
@Composable
private fun StagedThumb(f: OutgoingFile, side: Dp) {
    // The result is keyed on the file object, so decoding reruns only when a different file
    // arrives at this position. Images decode from their full bytes and other kinds from the
    // poster, both with 256. Any exception yields null, which shows the icon.
    val thumb = remember(f) {
        runCatching {
            when {
                f.kind == "image" -> decodeSampled(f.readAll(), 256)
                // The poster captured when the file was staged.
                else -> f.poster?.let { decodeSampled(it, 256) }
            }
        }.getOrNull()
    }
    Box(
        Modifier.size(side).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = thumb
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), null, Modifier.size(side), contentScale = ContentScale.Crop)
        } else {
            // This icon is also the fallback for an image whose decode failed and for a video
            // without a poster.
            Icon(
                when (f.kind) {
                    "image" -> NIcons.image
                    "video" -> NIcons.video
                    else -> NIcons.document
                },
                null,
                Modifier.size(28.dp),
                tint = Ink.secondary,
            )
        }
    }
}

/**
 * A full-screen pass over the staged files before sending: swipe through them, remove
 * one, add a caption.
 *
 * [onDone] gets the files that are left, the trimmed caption and whether to send them.
 * Removing the last file ends the pass with an empty list.
 */
@Composable
fun StagedPreview(
    m: Messaging,
    files: List<OutgoingFile>,
    initial: Int,
    caption: String,
    maxCaption: Int?,
    onDone: (List<OutgoingFile>, caption: String, send: Boolean) -> Unit,
) {
    // Both states are remembered once, so later changes to the files or caption arguments don't
    // reset the edits while the dialog is open.
    val staged = remember { mutableStateOf(files) }
    val text = remember { mutableStateOf(caption) }
    // initial is clamped into the list's index range. The pageCount lambda reads staged, so the
    // pager follows removals.
    val pager = rememberPagerState(
        initialPage = initial.coerceIn(0, files.lastIndex),
        pageCount = { staged.value.size },
    )
    val scope = rememberCoroutineScope()
    // Dismissing by back or an outside tap behaves like the close button: it reports the current
    // files and the trimmed caption with send false.
    Dialog(
        onDismissRequest = { onDone(staged.value, text.value.trim(), false) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(Modifier.fillMaxSize().background(T.surfaceInk)) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(T.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { onDone(staged.value, text.value.trim(), false) }) {
                    Icon(NIcons.close, m.line(K.close), tint = T.inkOnDark)
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // The counter is hidden for a single file. The third of five files shows
                    // "3/5".
                    if (staged.value.size > 1) {
                        // Page counter, kept left-to-right.
                        LtrText(
                            "${pager.currentPage + 1}/${staged.value.size}",
                            TypeScale.label,
                            T.inkOnDark,
                        )
                    }
                }
                IconButton(
                    onClick = {
                        if (staged.value.size == 1) {
                            onDone(emptyList(), text.value.trim(), false)
                        } else {
                            // Removing index 4 of 5 leaves lastIndex 3, and the pager scrolls to
                            // 3. Removing index 1 stays on 1, which now shows the file that
                            // followed.
                            val index = pager.currentPage
                            staged.value = staged.value.toMutableList().also { it.removeAt(index) }
                            scope.launch { pager.scrollToPage(index.coerceAtMost(staged.value.lastIndex)) }
                        }
                    },
                ) { Icon(NIcons.remove, m.line(K.mediaRemove), tint = T.inkOnDark) }
            }
            HorizontalPager(pager, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                val file = staged.value[page]
                // Only kind "image" is decoded here, without the 256 size argument used in the
                // tray. The result is remembered per file; other kinds, or a failed decode, give
                // null.
                val bitmap = remember(file) {
                    runCatching { if (file.kind == "image") decodeSampled(file.readAll()) else null }
                        .getOrNull()
                }
                Box(
                    Modifier.fillMaxSize()
                        .semantics { contentDescription = m.photoOf(page + 1, staged.value.size) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (bitmap != null) {
                        // Zoom is kept per page while that page is composed. Only events with two
                        // or more pointers change it, and each step multiplies the current value,
                        // so pinches accumulate.
                        var zoom by remember { mutableFloatStateOf(1f) }
                        Image(
                            bitmap.asImageBitmap(),
                            null,
                            // Pinch to zoom.
                            modifier = Modifier.fillMaxSize()
                                .pointerInput(Unit) {
                                    awaitPointerEventScope {
                                        while (true) {
                                            val event = awaitPointerEvent()
                                            if (event.changes.size > 1) zoom *= event.calculateZoom()
                                        }
                                    }
                                }
                                .graphicsLayer(scaleX = zoom, scaleY = zoom),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Column(Modifier.padding(horizontal = T.s6), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The poster frame when there is one, else an icon for the kind.
                            val poster = runCatching { file.poster?.let { decodeSampled(it) } }.getOrNull()
                            if (poster != null) {
                                Image(
                                    poster.asImageBitmap(),
                                    null,
                                    Modifier.fillMaxWidth().height(240.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            } else {
                                // Every kind other than video, including an image that failed to
                                // decode, shows the document icon.
                                Icon(
                                    if (file.kind == "video") NIcons.video else NIcons.document,
                                    null,
                                    Modifier.size(56.dp),
                                    tint = T.inkOnDark,
                                )
                            }
                            Spacer(Modifier.height(T.s3))
                            Text(
                                file.name,
                                color = T.inkOnDark,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                style = TypeScale.body,
                            )
                            // The file size is shown in human-readable form and kept
                            // left-to-right.
                            LtrText(
                                humanFileSize(file.size),
                                TypeScale.caption,
                                T.inkOnDark2,
                            )
                        }
                    }
                }
            }
            // The caption field cuts any input to maxCaption characters with take, and null means
            // no limit. With a limit of 5, pasting "hello world" keeps "hello". imePadding keeps
            // this bar above the keyboard.
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = T.s4, vertical = T.s3),
                verticalAlignment = Alignment.Bottom,
            ) {
                // One caption for the whole set.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { value -> text.value = maxCaption?.let(value::take) ?: value },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(m.line(K.mediaCaptionHint)) },
                    maxLines = 3,
                )
                Spacer(Modifier.width(T.s3))
                Box(
                    Modifier.size(T.tapMin).clip(CircleShape).background(Ink.accent)
                        .clickable {
                            // Send reports the remaining files with send true. The caption is
                            // trimmed, so "  hi " is sent as "hi".
                            onDone(staged.value, text.value.trim(), true)
                        }
                        .semantics { contentDescription = m.line(K.messageSend) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(NIcons.send, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onPrimary)
                }
            }
        }
    }
}
