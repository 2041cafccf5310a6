/*
 * Submit step of a new-ticket form whose fields are caller-owned Compose state holders; it reads
 * their values once, then reports the outcome through busy, error, the toaster and replace.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.StagedShot
import net.zalledor.shared.profile.Support

/**
 * Opens a ticket from the typed fields and the staged shots. The box unlocks
 * once the answer is in; on success the answer's toast is shown and the screen
 * moves to the ticket it names, otherwise the refusal is shown.
 */
internal suspend fun submitNewTicket(
    support: Support,
    category: MutableState<String?>,
    subject: MutableState<String>,
    body: MutableState<String>,
    shots: MutableState<List<StagedShot>>,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    replace: (String) -> Unit,
    error: MutableState<String?>,
) {
    // A null category throws here before any request is made, so callers must have one chosen.
    val answer = support.create(category.value!!, subject.value, body.value, shots.value)
    busy.value = false
    if (answer.ok) {
        answer.toast?.let { toaster.show(it) }
        answer.refusal?.let { replace("/support/tickets/$it") }
    } else {
        // The typed fields and shots stay as they were, ready for a retry.
        error.value = answer.refusal
    }
}
