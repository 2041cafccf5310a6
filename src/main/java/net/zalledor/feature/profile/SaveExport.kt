/*
 * Finishes the export flow by copying a byte array to a user-chosen document and showing exactly
 * one toast for the result.
 */
package net.zalledor.feature.profile

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Writes the in-memory export [bytes] to the document [uri] the user just picked, then reports
 * the outcome. The write runs on IO. A missing output stream or any error while writing counts
 * as a failed save, and the user is told either way.
 */
internal suspend fun saveExport(
    toast: Toaster,
    strings: Strings,
    context: Context,
    uri: Uri,
    bytes: ByteArray,
) {
    val saved =
        withContext(Dispatchers.IO) {
            runCatching {
                // openOutputStream yields null when no stream can be opened, and the != null check
                // turns that into false. A thrown exception becomes false through getOrDefault,
                // and use closes the stream even if write throws.
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
            }
                .getOrDefault(false)
        }
    toast.show(strings.get(if (saved) K.exportSaved else K.exportSaveFailed))
}
