/*
 * Submits an announcement draft and turns the result into screen state. A null result from send
 * counts as success, and any non-null string is the message to display.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Draft

/** Sends the draft and routes the outcome: a toast and [onSent] on success,
 * otherwise the returned error is shown. Clears the busy flag either way. */
internal suspend fun sendAnnouncement(
    announcements: Announcements, body: JsonObject, toast: Toaster, strings: Strings,
    onSent: () -> Unit,
    draft: MutableState<Draft>, busy: MutableState<Boolean>, error: MutableState<String?>,
) {
    val failure = announcements.send(draft.value, body)
    // This runs once send has returned, so busy is reset for both outcomes.
    busy.value = false
    // The draft state is not touched here, whichever branch runs.
    if (failure == null) {
        toast.show(strings.get(K.announcementSent))
        onSent()
    } else {
        error.value = failure
    }
}
