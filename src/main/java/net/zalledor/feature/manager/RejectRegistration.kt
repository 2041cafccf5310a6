/*
 * Rejects a registration with the given reason, then passes the answer to registrationCardDone,
 * the same completion path approveRegistration uses.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Registration

internal suspend fun rejectRegistration(
  approvals: Approvals,
  registration: Registration,
  reason: String,
  toast: Toaster,
  reload: () -> Unit,
  busy: MutableState<Boolean>,
) {
  val answer = approvals.reject(registration, reason)
  registrationCardDone(toast, reload, busy, answer)
}
