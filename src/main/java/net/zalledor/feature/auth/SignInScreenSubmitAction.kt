/*
 * Packages the sign-in screen's email submit as a no-argument function object that forwards its
 * stored arguments on every call.
 */
package net.zalledor.feature.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.auth.SignIn

/**
 * Zero-argument wrapper over the sign-in screen's email submit
 * ([signInScreenSubmit]), so the Composable can hold it as a plain
 * `() -> Unit` callback. The `busy`/`error` state and the email field are
 * passed through, and a sent code is reported via [onCodeSent].
 */
internal class SignInScreenSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val signIn: SignIn,
    private val onCodeSent: (doorId: String?, isSignUp: Boolean) -> Unit,
    private val email: MutableState<String>,
) : () -> Unit {
    /**
     * Repeated invocations each call signInScreenSubmit again with the same callback and holders,
     * and the email holder is read at call time.
     */
    override fun invoke() = signInScreenSubmit(scope, busy, error, signIn, onCodeSent, email)
}
