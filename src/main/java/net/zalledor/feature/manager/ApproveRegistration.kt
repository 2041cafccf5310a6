/*
 * Approves a registration with the chosen role and department, then hands the answer with toast,
 * reload and busy to registrationCardDone.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Registration

internal suspend fun approveRegistration(
  approvals: Approvals,
  registration: Registration,
  role: String,
  dept: String,
  toast: Toaster,
  reload: () -> Unit,
  busy: MutableState<Boolean>,
) {
  val answer = approvals.approve(registration, role, dept)
  registrationCardDone(toast, reload, busy, answer)
}
