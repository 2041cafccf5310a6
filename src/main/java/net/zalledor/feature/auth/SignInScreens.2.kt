/*
 * Builds the email step of sign-in in Compose: a shared left-to-right text field and a screen that
 * asks for a code to be sent. SignInScreen keeps the typed address in saveable state, and keeps
 * the error and busy flags in plain remembered state. The keyboard Done action and the button both
 * call one submit routine, which runs sendCode on the composition's coroutine scope. On success,
 * control leaves through onCodeSent; on failure, the returned error is shown under the field.
 */
package net.zalledor.feature.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.Strings

/** One left-to-right outlined text field in the app's style. */
@Composable
internal fun LtrField(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    visual: androidx.compose.ui.text.input.VisualTransformation =
        androidx.compose.ui.text.input.VisualTransformation.None,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    onDone: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Forcing Ltr layout keeps the field laid out left-to-right even inside a right-to-left
    // screen, and the text style also sets Ltr text direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Height is the field token plus one spacing step. The Done key calls onDone only when the
        // keyboard options request ImeAction.Done, as SignInScreen does.
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = modifier.fillMaxWidth().height(T.hField + T.s1),
            textStyle = TypeScale.body.copy(color = Ink.primary, textDirection = TextDirection.Ltr),
            placeholder = placeholder?.let { text -> { Text(text, style = TypeScale.body) } },
            trailingIcon = trailing,
            visualTransformation = visual,
            keyboardOptions = keyboard,
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            shape = RoundedCornerShape(T.rSm),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedBorderColor = Ink.line,
            ),
        )
    }
}

/** Email step of sign-in: sends a code and hands the trimmed address on. */
@Composable
fun SignInScreen(
    signIn: SignIn,
    s: Strings,
    prefs: (@Composable () -> Unit)? = null,
    onPrivacy: (() -> Unit)? = null,
    onPassword: (() -> Unit)? = null,
    onCodeSent: (String, Boolean) -> Unit,
) {
    // The address survives configuration changes through rememberSaveable, while error and busy
    // return to null and false.
    var email by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Used by both the Done key and the button, so both paths share the same busy guard.
    fun submit() {
        // Ignore repeated taps while a request is in flight.
        if (busy) return
        busy = true
        // Clearing the old error first keeps a stale message from showing during a new attempt.
        error = null
        // The coroutine belongs to this composition's scope and is cancelled if the screen leaves
        // composition.
        scope.launch {
            val result = signIn.sendCode(email)
            // busy is reset before the branch, so both success and failure enable the button
            // again.
            busy = false
            if (result.ok) {
                onCodeSent(email.trim(), result.issued)
            } else {
                error = result.error
            }
        }
    }

    // The privacy line is built only when onPrivacy is given; otherwise null is passed.
    FormColumn(prefs, onPrivacy?.let { open -> { PrivacyLine(s, open) } }) {
        LtrField(
            value = email,
            onValue = { email = it },
            placeholder = s.email,
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            onDone = { submit() },
        )
        error?.let { Text(it, style = TypeScale.body, color = Ink.danger) }
        // Disabled while busy, matching the guard inside submit.
        Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(s.sendCode)
        }
        // The password option appears only when a handler is supplied.
        if (onPassword != null) {
            TextButton(onClick = onPassword) { Text(s.usePassword) }
        }
    }
}
