/*
 * Runs a caller-supplied save on the original and edited details, then either closes the sheet or
 * keeps an inline refusal, depending on the answer.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.requests.Answer

/** Save the edited details; on success report and close, otherwise keep the refusal on the sheet. */
private suspend fun saveDetails(
    save: suspend (DetailsOriginal, DetailsDraft) -> Answer,
    o: DetailsOriginal,
    d: DetailsDraft,
    toaster: Toaster,
    saved: () -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    refusal: MutableState<String?>,
) {
    val ok = save(o, d)
    // Cleared first so the form can be submitted again after a refusal.
    busy.value = false
    if (ok.ok) {
        ok.toast?.let(toaster::show); saved(); onDismiss()
    } else {
        // A refusal with no toast sets this to null, which clears any earlier message.
        refusal.value = ok.toast   // the server's refusal
        ok.toast?.let(toaster::show)
    }
}
