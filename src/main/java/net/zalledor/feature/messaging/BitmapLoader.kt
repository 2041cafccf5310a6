/*
 * Fetches an image on the IO dispatcher from a lazily resolved address, decodes it and caches it
 * under the key; any failure gives null.
 */
package net.zalledor.feature.messaging

import android.graphics.Bitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBitmap(
    address: suspend () -> String,
    key: String,
): Bitmap? =
    withContext(Dispatchers.IO) {
        // A failed address lookup, network read or decode becomes null, and nothing is cached
        // then.
        runCatching {
            val target = address()
            val bytes = URL(target).openStream().use { it.readBytes() }
            decodeSampled(bytes)
        }.getOrNull()?.also { ImageCache.put(key, it) }
    }
