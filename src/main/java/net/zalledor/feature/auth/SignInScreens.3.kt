/*
 * Builds the Compose sign-in UI. signInFormContent lays out, inside a caller's column, a brand
 * mark, a title and subtitle, a Google option, an email field and a continue button, with an
 * optional password link. The keyboard Done action and the button both call the same email submit
 * with the email, error and submitting states the caller owns. PasswordScreen keeps its own form
 * states and a coroutine scope and hands them to passwordFormContent inside a FormColumn.
 */
package net.zalledor.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.PrimaryButton
import net.zalledor.design.R
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Every MutableState comes from the caller, so the caller decides how long the email, error and
 * submitting values live. panel is only tested for null here and is never drawn.
 */
@Composable
private fun ColumnScope.signInFormContent(
    panel: (@Composable () -> Unit)?,
    strings: Strings,
    signIn: SignIn,
    email: MutableState<String>,
    scope: CoroutineScope,
    onChallenge: (email: String, token: String) -> Unit,
    onPasswordLogin: (() -> Unit)?,
    emailError: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // A non-null panel adds a top gap of T.tapMin height; with null, the image starts at the top
    // of the column.
    if (panel != null) {
        Spacer(Modifier.height(T.tapMin))
    }
    // The mark is decorative, so contentDescription is null and screen readers skip it.
    Image(
        painter = painterResource(R.drawable.brand_mark),
        contentDescription = null,
        modifier =
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(64.dp)
                .clip(RoundedCornerShape(T.rSm)),
    )
    Spacer(Modifier.height(T.s4))
    Text(
        text = strings.get(K.gateTitle),
        color = Ink.primary,
        style = TypeScale.title,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(T.s2))
    Text(
        text = strings.get(K.gateSubtitle),
        color = Ink.secondary,
        style = TypeScale.body,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(T.s8))
    GoogleDoor(signIn = signIn)
    Text(text = strings.get(K.loginEmail), color = Ink.secondary, style = TypeScale.label)
    Spacer(Modifier.height(T.s2))
    // The field is tagged through semantics contentType as an email address, so autofill can offer
    // saved addresses.
    LtrField(
        value = signInEmailValue(email),
        onValueChange = remember(email) {
            {
                    // Each edit stores the new text and passes null as the error, so a shown error
                    // clears as soon as the user types.
                    value ->
                setSignInEmail(email, value)
                setSignInEmailError(emailError, null)
            }
        },
        hint = strings.get(K.loginEmailHint),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
        onImeAction = remember(scope, signIn, email, onChallenge) {
            {
                submitEmailSignIn(scope, submitting, emailError, signIn, onChallenge, email)
            }
        },
        modifier = Modifier.semantics { contentType = ContentType.EmailAddress },
    )
    // The spacer and ErrorLine are added only when an error string is present, which leaves no
    // empty gap without one.
    signInEmailError(emailError)?.let { message ->
        Spacer(Modifier.height(T.s3))
        ErrorLine(message)
    }
    Spacer(Modifier.height(T.s4))
    PrimaryButton(
        text = strings.get(K.gateContinueWithEmail),
        loading = isSignInSubmitting(submitting),
        onClick = remember(scope, signIn, email, onChallenge) {
            {
                // This is the same call as the keyboard Done action, so the button and the
                // keyboard submit behave alike; loading above follows the submitting state.
                submitEmailSignIn(scope, submitting, emailError, signIn, onChallenge, email)
            }
        },
    )
    // The password link appears only when the caller passes a handler. heightIn keeps its tap
    // target at least T.tapMin tall.
    if (onPasswordLogin != null) {
        Spacer(Modifier.height(T.s2))
        TextButton(
            onClick = onPasswordLogin,
            modifier = Modifier.fillMaxWidth().heightIn(min = T.tapMin),
        ) {
            Text(
                text = strings.get(K.loginWithPassword),
                color = Ink.secondary,
                style = TypeScale.label,
            )
        }
    }
}

@Composable
fun PasswordScreen(
    signIn: SignIn,
    s: Strings,
    onBack: () -> Unit,
    onChallenge: (email: String, token: String) -> Unit,
) {
    // Only the password uses rememberSaveable, so it survives configuration changes and state
    // restoration. Email, busy, error and submitted use plain remember and start over in those
    // cases.
    val password = rememberSaveable { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitted = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // FormColumn gets back = null. onBack goes to passwordFormContent instead, along with every
    // state holder.
    FormColumn(back = null) {
        passwordFormContent(s, password, scope, signIn, onChallenge, onBack, email, submitted, error, busy)
    }
}
