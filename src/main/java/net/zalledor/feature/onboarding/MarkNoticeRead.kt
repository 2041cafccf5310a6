/*
 * Marks a notice read, shows any returned toast, and bumps reload on success.
 */
package net.zalledor.feature.onboarding

import androidx.compose.runtime.MutableIntState

import net.zalledor.design.Toaster
import net.zalledor.shared.onboarding.AccountNotice
import net.zalledor.shared.onboarding.Onboarding

internal suspend fun Onboarding.markNoticeRead(
    notice: AccountNotice,
    toaster: Toaster,
    reload: MutableIntState,
) {
    val answer = markRead(notice.id)
    answer.toast?.let { toaster.show(it) }
    // The toast shows even when ok is false, but only success bumps reload.
    if (answer.ok) reload.intValue++
}
