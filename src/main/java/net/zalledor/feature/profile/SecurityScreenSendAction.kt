package net.zalledor.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account

/** Action that sends the email-change code from the security screen. */
internal fun securityScreenSendAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    fieldError: MutableState<String?>,
    toast: Toaster,
    account: Account,
    s: Strings,
    error: MutableState<String?>,
    address: MutableState<String>,
    newEmail: MutableState<String>,
    step: MutableState<String>,
): () -> Unit = {
    send(scope, busy, fieldError, error, account, toast, s, address, newEmail, step)
}
