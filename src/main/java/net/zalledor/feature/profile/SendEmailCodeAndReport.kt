/*
 * Asks the account to send an email-change code, then reports the result through the toast or the
 * shared error state.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account

/** Sends the email-change code: on success starts the resend cooldown,
 *  otherwise shows the server's field error or general error. */
internal suspend fun sendEmailCodeAndReport(
    account: Account,
    email: String,
    toast: Toaster,
    s: Strings,
    cooldown: MutableIntState,
    error: MutableState<String?>,
) {
    val answer = account.sendEmailChange(email)
    if (answer.ok) {
        cooldown.intValue = 45
        toast.show(s[K.otpSent])
    } else {
        // A field-specific error takes precedence; if both are null, the error state is cleared to
        // null.
        error.value = answer.fieldError ?: answer.error
    }
}
