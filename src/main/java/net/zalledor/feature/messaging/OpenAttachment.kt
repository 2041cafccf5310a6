/*
 * Looks up the attachment's file URL through messaging and opens it with a view intent, showing a
 * failed lookup as a toast built from messaging's strings.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging

/** Resolves the attachment's URL and opens it with ACTION_VIEW; a failed lookup is shown as a toast. */
internal suspend fun openAttachment(messaging: Messaging, view: AttachmentView, context: Context, toast: Toaster) {
    // Only a lookup failure reaches the outer onFailure; an exception from startActivity is
    // shown by the inner onFailure.
    runCatching { messaging.fileUrl(view.fileId) }
        .onSuccess { url ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { toast.show(it.failureText(messaging.s)) }
        }
        .onFailure { toast.show(it.failureText(messaging.s)) }
}
