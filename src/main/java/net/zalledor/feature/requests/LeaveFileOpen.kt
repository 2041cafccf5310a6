/*
 * Asks link for a URL for the attachment's id, clears the opening marker, then opens the URL in an
 * external viewer or toasts the returned failure text.
 */
package net.zalledor.feature.requests

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.FileRef

/**
 * Opens a leave attachment. A returned URL is handed to the system; otherwise
 * the returned failure message is shown.
 */
suspend fun openLeaveFile(
    link: suspend (String) -> Pair<String?, String?>,
    f: FileRef,
    toaster: Toaster,
    opening: MutableState<String?>,
    context: Context,
    strings: Strings,
) {
    // link answers with a (url, failure) pair; when both are null, nothing is shown.
    val (url, failure) = link(f.id)
    // Cleared before any branch, so the marker resets for a URL, a failure or an empty answer.
    opening.value = null
    if (url != null) {
        // Any failure to start the viewer (e.g. no app handles the URL) is
        // reported as an unavailable attachment rather than crashing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            )
        }.onFailure {
            toaster.show(
                strings[K.messageAttachmentUnavailable],
            )
        }
    } else if (failure != null) {
        toaster.show(failure)
    }
}
