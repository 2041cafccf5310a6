/*
 * Saves the chosen country and phone through the account, then writes the Answer into the caller's
 * Compose state.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.AccountSettings

/** Persists the phone, then surfaces the outcome — toast + inline error — and refreshes on success. */
internal suspend fun submitPhone(
    account: Account,
    settings: AccountSettings,
    onUpdated: () -> Unit,
    country: MutableState<String>,
    phone: MutableState<String>,
    saving: MutableState<Boolean>,
    toaster: Toaster,
    phoneError: MutableState<String?>,
    error: MutableState<String?>,
) {
    val answer = account.savePhone(settings, country.value, phone.value)
    // `saving` is cleared whatever the outcome, before any answer field is read.
    saving.value = false
    answer.toast?.let { toaster.show(it) }
    // Both errors are assigned every call, so earlier messages are replaced by whatever this
    // answer carries.
    phoneError.value = answer.phoneError
    error.value = answer.error
    // `onUpdated` runs only when the answer reports ok.
    if (answer.ok) onUpdated()
}
