/*
 * Sends the current platform draft. Busy is cleared either way; on success a toast shows and
 * onSent runs, otherwise the returned message goes into error.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.PlatformDraft

internal suspend fun sendPlatformDraft(
  announcements: Announcements,
  toast: Toaster,
  strings: Strings,
  onSent: () -> Unit,
  draft: MutableState<PlatformDraft>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // platformSend returns null on success, otherwise an error message
  val sent = announcements.platformSend(draft.value)
  // Cleared before branching, so a failed send also releases the busy state.
  busy.value = false
  if (sent == null) {
    toast.show(strings.get(K.announcementSent))
    onSent()
  } else {
    error.value = sent
  }
}
