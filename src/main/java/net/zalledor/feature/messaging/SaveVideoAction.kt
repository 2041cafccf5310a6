/*
 * Saves one video attachment to the phone, with a toast before and after the save.
 */
package net.zalledor.feature.messaging

import android.content.Context
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Attachment
import net.zalledor.shared.messaging.Messaging

/**
 * Saves the video to the phone, showing a toast before the save and the
 * returned message, if any, after it.
 *
 * @param toast The transient in-app message channel.
 * @param m The messaging service.
 * @param context The Android context, needed for the save itself.
 * @param fileId The attachment's file id.
 */
internal suspend fun saveVideo(
  toast: Toaster,
  m: Messaging,
  context: Context,
  fileId: String,
) {
  toast.show(m.line(K.videoSaving))
  // The attachment is built from the file id alone with the MP4 type; the other fields are null.
  val attachment = Attachment(fileId, "video/mp4", null, null, null)
  // A null result from saveToPhone shows no second toast.
  saveToPhone(context, m, listOf(attachment))?.let { toast.show(it) }
}
