/*
 * Packages the code screen's verify step as an object that implements a no-argument function type.
 * It holds the coroutine scope, the sign-in service and every piece of screen state the step reads
 * or writes, and each call hands them to codeScreenVerify in order.
 */
package net.zalledor.feature.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.auth.SignIn

/**
 * Zero-argument wrapper over the one-time-code screen's [codeScreenVerify], so
 * the Composable can hold the verify step as a plain `() -> Unit` callback.
 * The screen state (busy, error, entered code, exhausted, needs-password and
 * the cooldown) is passed through unchanged.
 */
internal class CodeScreenVerifyAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val signIn: SignIn,
    private val email: String,
    private val challenge: String,
    private val code: MutableState<String>,
    private val exhausted: MutableState<Boolean>,
    private val needsPassword: MutableState<Boolean>,
    private val cooldown: MutableIntState,
) : () -> Unit {
    /**
     * Email and challenge are fixed when the object is built, while code and the flags are state
     * holders, so each call sees the code entered at that moment.
     */
    override fun invoke() = codeScreenVerify(scope, busy, error, signIn, email, challenge, code, exhausted, needsPassword, cooldown)
}
