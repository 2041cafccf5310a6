/*
 * resolves one conflict from its card, then clears busy, reports failure and reloads.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.ConflictView
import net.zalledor.shared.manager.Review

// gap → accept the gap; otherwise → authorise. then toast on failure + reload.
suspend fun conflictCardAction(
  c: ConflictView, review: Review, scheduleId: String, reason: String,
  toast: Toaster, reload: () -> Unit, busy: MutableState<Boolean>,
) {
  // scheduleId is used only for gaps; authorise takes just the conflict and reason.
  val answer = if (c.gap) review.acceptGap(scheduleId, c, reason) else review.authorise(c, reason)
  // a throw above skips this, leaving busy set and no reload.
  busy.value = false
  // a failed answer without toast text fails silently.
  if (!answer.ok) answer.toast?.let { toast.show(it) }
  reload()
}
