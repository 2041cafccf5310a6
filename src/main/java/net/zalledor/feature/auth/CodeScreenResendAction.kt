/*
 * Packages the resend step as a no-argument function object, and each call passes the scope,
 * sign-in service, fixed email, context, strings and state holders to codeScreenResend.
 */
package net.zalledor.feature.auth

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.Strings

/**
 * Zero-argument wrapper over the one-time-code screen's [codeScreenResend]
 * ("send new code"), so the Composable can hold it as a plain `() -> Unit`
 * callback. The exhausted flag, error and cooldown state are passed through
 * unchanged.
 */
internal class CodeScreenResendAction(
    private val scope: CoroutineScope,
    private val signIn: SignIn,
    private val email: String,
    private val context: Context,
    private val strings: Strings,
    private val exhausted: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val cooldown: MutableIntState,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The state goes in as holders, not values, so whatever the resend step writes to exhausted,
     * error or cooldown is what the screen reads next.
     */
    override fun invoke() = codeScreenResend(scope, signIn, email, context, strings, exhausted, error, cooldown, busy)
}
