/*
 * Renders the password step of sign-in: a header with a back button, an email field, a password
 * field with a show/hide toggle, an optional error line and a continue button. Both the password
 * field's Done action and the button call the local submit. Submit launches signIn.password in the
 * composition's coroutine scope and holds busy true until the result arrives. The typed email and
 * password are kept with rememberSaveable, while the busy flag, error and visibility toggle use
 * plain remember and start fresh when the composable is recreated.
 */
package net.zalledor.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.launch
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** Email and password sign-in; a returned challenge is handed on to [onChallenge] with the trimmed email. */
@Composable
fun PasswordScreen(
    strings: Strings,
    signIn: SignIn,
    initialEmail: String,
    onChallenge: (email: String, challengeToken: String) -> Unit,
    onBack: () -> Unit,
) {
    // initialEmail is used only when no saved value exists, so later changes to the parameter do
    // not overwrite what the user typed.
    val email = rememberSaveable { mutableStateOf(initialEmail) }
    val password = rememberSaveable { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // busy is both the re-entry guard in submit and the flag shown on the continue button.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Ignored while a request is running; clears the previous error before sending.
    fun submit() {
        // The keyboard Done action and the button share this guard, so a tap and a Done press
        // together send only one request.
        if (!busy.value) {
            busy.value = true
            error.value = null
            scope.launch {
                // The email is sent as typed; only the value handed to onChallenge is trimmed.
                val result = signIn.password(email.value, password.value)
                // busy is cleared before branching so the form is usable again after both failure
                // and success.
                busy.value = false
                if (!result.ok) {
                    error.value = result.error
                } else {
                    // email.value is read after the call returns, so it holds the field's content
                    // at that moment. An ok result with a null challenge calls nothing.
                    result.challenge?.let { onChallenge(email.value.trim(), it) }
                }
            }
        }
    }

    FormColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(NIcons.Back, contentDescription = strings.get(K.back))
            }
            Text(
                text = strings.get(K.loginWithPassword),
                style = TypeScale.heading,
                color = Ink.primary,
            )
        }
        Spacer(Modifier.height(T.s2))
        Text(
            text = strings.get(K.loginPasswordNote),
            style = TypeScale.caption,
            color = Ink.quiet,
        )
        Spacer(Modifier.height(T.s6))
        Text(
            text = strings.get(K.loginEmailLabel),
            style = TypeScale.label,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s2))
        // The email field's IME action gets an empty handler, so only the password field's Done
        // submits.
        LtrField(
            value = email.value,
            onValueChange = { email.value = it },
            hint = strings.get(K.loginEmailHint),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            onImeAction = {},
            modifier = Modifier.semantics { contentType = ContentType.Username },
        )
        Spacer(Modifier.height(T.s5))
        Text(
            text = strings.get(K.loginPasswordLabel),
            style = TypeScale.label,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s2))
        LtrField(
            value = password.value,
            onValueChange = { password.value = it },
            hint = null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            onImeAction = ::submit,
            modifier = Modifier.semantics { contentType = ContentType.Password },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        imageVector = if (passwordVisible) NIcons.VisibilityOff else NIcons.Visibility,
                        contentDescription = strings.get(
                            if (passwordVisible) K.hidePassword
                            else K.showPassword,
                        ),
                    )
                }
            },
        )
        // The spacer sits inside the let so that no gap is left when there is no error.
        error.value?.let {
            Spacer(Modifier.height(T.s4))
            ErrorLine(it)
        }
        Spacer(Modifier.height(T.s6))
        PrimaryButton(strings.get(K.loginContinue), busy.value, onClick = ::submit)
    }
}
