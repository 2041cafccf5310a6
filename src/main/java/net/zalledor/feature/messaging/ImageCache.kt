package net.zalledor.feature.messaging

import android.graphics.Bitmap
import android.util.LruCache

/** In-memory LRU of decoded images, holding up to 32 entries. */
object ImageCache : LruCache<String, Bitmap>(32)
