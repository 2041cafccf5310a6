/*
 * Packages the password submit step as a no-argument function object. Each call passes the scope,
 * state holders, sign-in service and challenge callback to passwordScreenSubmit, unchanged and in
 * order.
 */
package net.zalledor.feature.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.auth.SignIn

/**
 * Zero-argument wrapper over the password screen's [passwordScreenSubmit], so
 * the Composable can hold the submit step as a plain `() -> Unit` callback.
 * A two-factor challenge is forwarded through [onChallenge].
 */
internal class PasswordScreenSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val signIn: SignIn,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val onChallenge: (doorId: String, challenge: String) -> Unit,
) : () -> Unit {
    /**
     * Email and password are state holders, so a submit reads what is in the fields when the call
     * runs, not what was there when the object was built.
     */
    override fun invoke() = passwordScreenSubmit(scope, busy, error, signIn, email, password, onChallenge)
}
