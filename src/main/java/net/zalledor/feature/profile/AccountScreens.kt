/*
 * Suspend helpers that ask the account to link or unlink a provider, show any toast text the
 * outcome carries, and report back through two shared Compose states: a nullable busy marker and
 * an integer reload counter.
 */
package net.zalledor.feature.profile

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import net.zalledor.design.Toaster
import net.zalledor.feature.auth.googleIdToken
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account

// Link and unlink steps of the connected-accounts screen. Each clears the busy
// flag once the call is done and bumps the reload counter when it succeeds.

/** Disconnect a provider. */
internal suspend fun unlinkAccount(
    account: Account,
    provider: String,
    busy: MutableState<String?>,
    toaster: Toaster,
    reload: MutableIntState
) {
    val outcome = account.unlink(provider)
    // Cleared as soon as the unlink call returns, before the toast, so the busy state ends whether
    // or not the unlink succeeded.
    busy.value = null
    outcome.toast?.let { toaster.show(it) }
    if (outcome.ok) reload.intValue++
}

/** Connect a Google account with a Google ID token and a backend link call; failures surface as a toast. */
internal suspend fun linkGoogleAccount(
    context: Context,
    account: Account,
    toaster: Toaster,
    strings: Strings,
    reload: MutableIntState,
    busy: MutableState<String?>
) {
    try {
        // A null token ends the function with no link call and no toast, but the finally block
        // still clears busy.
        val idToken = googleIdToken(context, "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com") ?: return
        val outcome = account.link("google", idToken)
        outcome.toast?.let { toaster.show(it) }
        if (outcome.ok) reload.intValue++
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation does not become a generic error toast.
        throw cancelled
    } catch (failure: Throwable) {
        toaster.show(strings.get(K.errorGeneric))
    } finally {
        busy.value = null
    }
}
