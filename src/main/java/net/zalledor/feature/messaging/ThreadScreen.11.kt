/*
 * Loads remote images for the messaging thread into Compose, showing a cached bitmap at once and
 * fetching a missing one on the IO dispatcher through ImageCache. RemoteImage and RemotePhoto
 * resolve their address through Messaging only when the cache has no entry, and both rely on
 * rememberBitmap. decodeSampled reduces large images by powers of two. The small private helpers
 * forward attachment ids, indexes or a save coroutine to callers.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging

/**
 * The ids keep the order of items, so index still points at the tapped attachment in the list
 * passed on.
 */
private fun openAttachments(onOpenAttachment: (List<String>, Int) -> Unit, items: List<AttachmentView>, index: Int) {
    onOpenAttachment(items.map { att -> att.fileId }, index)
}

private fun openAttachmentAt(onOpenAttachment: (Int) -> Unit, att: AttachmentView) {
    onOpenAttachment(att.index)
}

private fun openAttachmentFile(onOpenAttachment: (String) -> Unit, att: AttachmentView) {
    onOpenAttachment(att.fileId)
}

/**
 * The save belongs to the given scope, so it is cancelled when that scope is cancelled.
 */
private fun launchSaveAttachment(scope: CoroutineScope, api: Messaging, item: AttachmentView, context: Context, toaster: Toaster) {
    scope.launch { saveAttachment(api, item, context, toaster) }
}

@Composable
fun RemoteImage(m: Messaging, fileId: String) {
    // fileUrl is only called on a cache miss.
    val bitmap = rememberBitmap(fileId) { m.fileUrl(fileId) }
    if (bitmap == null) {
        // A fixed 200×140 box holds the space while loading, or when loading gives null.
        Box(Modifier.size(200.dp, 140.dp).background(MaterialTheme.colorScheme.surfaceVariant))
    } else {
        Image(
            bitmap.asImageBitmap(),
            null,
            Modifier.widthIn(max = 260.dp).heightIn(max = 320.dp).clip(RoundedCornerShape(T.rXs)),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun RemotePhoto(m: Messaging, url: String, size: Dp) {
    val bitmap = rememberBitmap(url) { m.photoAddress(url) }
    // Unlike RemoteImage, nothing is drawn until the photo arrives.
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), null, Modifier.size(size), contentScale = ContentScale.Crop)
    }
}

// Starts from the cached bitmap and only loads it off the main thread when the cache has none.
@Composable
fun rememberBitmap(key: String, address: suspend () -> String): Bitmap? {
    // A change of key restarts the producer and re-reads the cache for the new starting value.
    val bitmap by produceState(ImageCache.get(key), key) {
        value = ImageCache.get(key)
        if (value == null) {
            value = withContext(Dispatchers.IO) {
                loadBitmap(address, key)
            }
        }
    }
    return bitmap
}

// Halves the resolution until the width fits within max.
fun decodeSampled(bytes: ByteArray, max: Int = 1080): Bitmap? {
    val options = BitmapFactory.Options()
    var sampleSize = 1
    // This pass reads only the dimensions and allocates no pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    // For example, a width of 4000 with max 1080 gives 4000, then 2000, then 1000, so sampleSize
    // ends at 4.
    while (options.outWidth / sampleSize > max) {
        sampleSize *= 2
    }
    // New Options clears inJustDecodeBounds, and height is never checked.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    })
}
