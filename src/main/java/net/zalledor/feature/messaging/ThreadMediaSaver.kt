/*
 * Collects the files of every chosen message in order and hands them all to saveToPhone, whose
 * result is shown as a toast.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.net.Uri
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.filesOf

// Gathers the files of the chosen messages, saves them to the phone and shows the outcome.
internal class ThreadMediaSaver(
  private val context: Context,
  private val messaging: Messaging,
  private val ids: List<String>,
  private val place: suspend (String, String) -> Uri?,
  private val chat: ChatThread,
  private val toast: Toaster,
) {
  // Resolve the outcome, then surface it.
  suspend fun run() {
    // An id with no files adds nothing, and a repeated id repeats its files.
    val files = ids.flatMap { mediaId -> chat.filesOf(mediaId) }
    say(toast, saveToPhone(context, messaging, files, place))
  }
}
