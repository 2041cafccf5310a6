/*
 * Loads picked content and shrinks its bytes, or yields null.
 */
package net.zalledor.feature.profile

import android.content.Context
import android.net.Uri

/**
 * Reads a picked image and shrinks it before upload; yields null when the
 * content can't be opened or read.
 */
internal suspend fun readShrunkBytes(context: Context, uri: Uri): ByteArray? =
    try {
        // A null stream skips shrink; use closes the stream even when reading or shrinking throws.
        context.contentResolver.openInputStream(uri)?.use { shrink(it.readBytes()) }
    } catch (e: Throwable) {
        null
    }
