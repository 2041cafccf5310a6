/*
 * Renders the one-time-code step of sign-in inside a column. All state lives in the caller's state
 * holders (code, error, verifying flag, resend countdown and others), which this function reads
 * and passes on to verify and resend. Three routes reach verify with the same arguments: typing a
 * sixth digit, the keyboard's Done action, and the verify button. The reissued flag picks the
 * title and subtitle and also hides the whole resend block.
 */
package net.zalledor.feature.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.PrimaryButton
import net.zalledor.design.QuietButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// MARK: - Code entry

@Composable
fun ColumnScope.codeScreenContent(
    scaffold: (@Composable () -> Unit)?,
    strings: Strings,
    reissued: Boolean,
    email: String,
    code: MutableState<String>,
    signIn: SignIn,
    busy: Boolean,
    scope: CoroutineScope,
    password: String?,
    resendCountdown: MutableIntState,
    onUsePassword: (() -> Unit)?,
    ctx: Context,
    onChangeEmail: () -> Unit,
    error: MutableState<String?>,
    isVerifying: MutableState<Boolean>,
    didAutoSubmit: MutableState<Boolean>,
    showPasswordLogin: MutableState<Boolean>,
) {
    // The scaffold content is never drawn here; a non-null scaffold only adds a tap-height gap at
    // the top.
    if (scaffold != null) {
        Spacer(Modifier.height(T.tapMin))
    }
    Text(
        text = strings.get(
            if (reissued) K.otpIssuedTitle
            else K.otpTitle
        ),
        color = Ink.primary,
        style = TypeScale.title,
    )
    Spacer(Modifier.height(T.s2))
    Text(
        text = strings.get(
            if (reissued) K.otpIssuedSubtitle
            else K.otpSubtitle
        ),
        color = Ink.secondary,
        style = TypeScale.body,
    )
    // The email is shown in LtrText, like the countdown below.
    LtrText(
        email,
        TypeScale.body,
        Ink.primary,
        Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(T.s7))
    Text(
        text = strings.get(K.otpField),
        color = Ink.secondary,
        style = TypeScale.label,
    )
    Spacer(Modifier.height(T.s2))
    // Input is passed through signIn.cleanCode before it is stored, so the length check below
    // counts the cleaned text. Editing clears a shown error, but only while not busy.
    LtrField(
        code.value,
        {
            code.value = signIn.cleanCode(it)
            if (!busy) error.value = null
            // A complete six-digit code is submitted without waiting for the button.
            if (code.value.length == 6 && !busy) {
                // The busy check stops a second submission while one is already running. The
                // keyboard's Done action below calls verify without this check.
                verify(scope, isVerifying, error, signIn, email, password, code, didAutoSubmit, showPasswordLogin, resendCountdown)
            }
        },
        null,
        KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        { verify(scope, isVerifying, error, signIn, email, password, code, didAutoSubmit, showPasswordLogin, resendCountdown) },
        // Lets autofill offer a one-time code received by SMS.
        Modifier.semantics { contentType = ContentType.SmsOtpCode },
    )
    // The gap and error line appear only while an error message is set.
    error.value?.let { s ->
        Spacer(Modifier.height(T.s3))
        ErrorLine(s)
    }
    Spacer(Modifier.height(T.s5))
    // The spinner follows isVerifying, while the enabled state follows the caller's busy flag.
    PrimaryButton(
        text = strings.get(K.otpVerify),
        loading = isVerifying.value,
        onClick = { verify(scope, isVerifying, error, signIn, email, password, code, didAutoSubmit, showPasswordLogin, resendCountdown) },
        enabled = !busy,
    )
    // The password button needs both the showPasswordLogin flag and a callback. verify is handed
    // this state, so it can be changed from there.
    if (showPasswordLogin.value && onUsePassword != null) {
        Spacer(Modifier.height(T.s4))
        PrimaryButton(
            text = strings.get(K.loginWithPassword),
            loading = false,
            onClick = onUsePassword,
        )
    }
    if (!reissued) {
        Spacer(Modifier.height(T.s3))
        // With a password at hand, a new code is asked for through the password sign-in.
        val onResend = if (password != null) onUsePassword else null
        // The button stays disabled until the countdown reaches 0. For example, at 30 it is greyed
        // out and the row below shows signIn.countdown(30). With no password, clicking runs resend
        // with the shared error and countdown state. Otherwise the click goes to onUsePassword,
        // and the button shows the password wording.
        QuietButton(
            label = strings.get(
                if (onResend != null) K.otpNewCodeWithPassword
                else K.otpResend
            ),
            onClick = onResend ?: { resend(scope, signIn, email, ctx, strings, didAutoSubmit, error, resendCountdown) },
            enabled = resendCountdown.intValue == 0,
        )
        // The explanatory caption appears only on the password route, next to the button it
        // qualifies.
        if (onResend != null) {
            Text(
                text = strings.get(K.otpNewCodeNeedsPassword),
                modifier = Modifier.fillMaxWidth().padding(top = T.s2),
                color = Ink.quiet,
                style = TypeScale.caption,
                textAlign = TextAlign.Center,
            )
        }
        // The countdown row appears only while the value is above 0, so it disappears exactly when
        // the resend button becomes enabled.
        if (resendCountdown.intValue > 0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = strings.get(K.otpResendIn),
                    color = Ink.quiet,
                    style = TypeScale.caption,
                )
                Spacer(Modifier.padding(horizontal = T.s1))
                // The countdown is always laid out left to right.
                LtrText(
                    signIn.countdown(resendCountdown.intValue),
                    TypeScale.caption,
                    Ink.quiet,
                )
            }
        }
    }

    Spacer(Modifier.height(T.s3))
    // Changing the email is always offered, including on the reissued screen where resend is
    // hidden.
    QuietButton(
        label = strings.get(K.otpChangeEmail),
        onClick = onChangeEmail,
    )
}
