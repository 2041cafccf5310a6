/*
 * Cancels the pending email change and signals a reload only when it succeeds.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.Account

internal suspend fun cancelEmailChangeAndReload(
    account: Account,
    busy: MutableState<Boolean>,
    toast: Toaster,
    reload: MutableIntState,
) {
    val answer = account.cancelEmailChange()
    // Busy is cleared regardless of outcome, before any toast shows.
    busy.value = false
    answer.toast?.let { toast.show(it) }
    if (answer.ok) reload.intValue += 1
}
