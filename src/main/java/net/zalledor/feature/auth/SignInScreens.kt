/*
 * The sign-in screens (its pieces .2 to .8 now stand here): the door (Apple, Google and email),
 * the email step, the password step and the code step, with their shared parts. The sections
 * below keep the notes each piece had. First, two private Compose building blocks for sign-in
 * screens. FormColumn fills the screen
 * with a width-capped scrolling form, an optional footer below it, and an optional preferences
 * slot drawn over the top end corner. LtrField is a single-line outlined input that callers can
 * place inside that form, with the keyboard's Done action wired to a callback.
 */
package net.zalledor.feature.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.ErrorLine
import net.zalledor.design.GoogleMark
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.QuietButton
import net.zalledor.design.R
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Lays out the screen shell; only content scrolls, while footer and prefs stay where they are as
 * the form scrolls or the keyboard opens.
 */
@Composable
private fun FormColumn(
    prefs: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding for safe drawing areas and then the IME is applied after the background, so the
    // background still fills the whole screen while the children avoid system bars and the open
    // keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Scrollable form region; the footer stays outside the scroll so it remains pinned.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this column only the height the footer leaves, and that bounded
            // height is what lets verticalScroll work. widthIn before fillMaxWidth means it fills
            // the width up to the cap and is centred on wider screens.
            Column(
                Modifier
                    .weight(1f)
                    .widthIn(max = T.formMaxWidth)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = T.gutter, vertical = T.s8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
            // Unweighted, so the footer is measured at its own height before the weighted form
            // gets the rest.
            if (footer != null) footer()
        }
        // Preferences overlay at the top end, outside the form's layout.
        if (prefs != null) {
            // Declared after the Column, so it draws on top of the form.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = T.gutter, vertical = T.s2),
                contentAlignment = Alignment.TopStart,
            ) { prefs() }
        }
    }
}

/** Single-line input whose layout direction is forced to left-to-right. */
@Composable
private fun LtrField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String?,
    keyboardOptions: KeyboardOptions,
    onImeAction: () -> Unit,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Overriding the local direction affects only this field, so its text and trailing icon lay
    // out the same way even in a right-to-left screen.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // onImeAction fires only when the keyboard options passed in set the IME action to Done.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            placeholder = hint?.let { { Text(it) } },
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = { onImeAction() }),
            singleLine = true,
        )
    }
}

/*
 * Builds the email step of sign-in in Compose: a shared left-to-right text field and a screen that
 * asks for a code to be sent. SignInScreen keeps the typed address in saveable state, and keeps
 * the error and busy flags in plain remembered state. The keyboard Done action and the button both
 * call one submit routine, which runs sendCode on the composition's coroutine scope. On success,
 * control leaves through onCodeSent; on failure, the returned error is shown under the field.
 */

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
            placeholder = s[K.loginEmailHint],
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            onDone = { submit() },
        )
        error?.let { Text(it, style = TypeScale.body, color = Ink.danger) }
        // Disabled while busy, matching the guard inside submit.
        Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(s[K.gateContinueWithEmail])
        }
        // The password option appears only when a handler is supplied.
        if (onPassword != null) {
            TextButton(onClick = onPassword) { Text(s[K.signInUsePassword]) }
        }
    }
}

/*
 * The sign-in form content (moved from SignInScreens.3.kt): brand mark, title and subtitle, the
 * Google and Apple door, the email field with its continue button and the password link.
 */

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

/*
 * Renders the password step of sign-in: a header with a back button, an email field, a password
 * field with a show/hide toggle, an optional error line and a continue button. Both the password
 * field's Done action and the button call the local submit. Submit launches signIn.password in the
 * composition's coroutine scope and holds busy true until the result arrives. The typed email is
 * kept with rememberSaveable, while the password, busy flag, error and visibility toggle use
 * plain remember and start fresh when the composable is recreated.
 */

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
    val password = remember { mutableStateOf("") }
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

/*
 * Renders the screen where the user enters a one-time sign-in code sent to an email address, plus
 * a helper for a password field's eye icon. CodeScreen keeps its own state: the typed code, an
 * error, flags for a call in flight, exhausted codes and a needed password, and a resend cooldown.
 * Its local verify and resend functions call SignIn in coroutines and write the results back into
 * that state. The state then decides whether the field is locked, what the main button says and
 * does, whether a password option appears and when the resend link is enabled.
 */

// Eye icon of the password field; its description follows the current visibility.
@Composable
private fun PasswordVisibilityIcon(s: Strings, visible: MutableState<Boolean>) {
    // Reading visible.value here makes the icon recompose whenever the caller toggles that state.
    Icon(
        NIcons.Eye,
        contentDescription = s[if (visible.value) K.passwordHide else K.passwordShow],
        tint = Ink.Quiet,
    )
}

// ----- code entry -----

@Composable
fun CodeScreen(
    signIn: SignIn,
    s: Strings,
    email: String,
    issued: Boolean,
    prefs: (@Composable () -> Unit)? = null,
    challenge: String? = null,
    onUsePassword: (() -> Unit)? = null,
    onChangeEmail: () -> Unit,
) {
    var code by rememberSaveable { mutableStateOf("") }   // survives rotation
    // These four use remember rather than rememberSaveable, so after a rotation they start over as
    // null or false while the code and cooldown are kept.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var exhausted by remember { mutableStateOf(false) }
    var needsPassword by remember { mutableStateOf(false) }
    var cooldown by rememberSaveable { mutableIntStateOf(45) }   // persists across a config change
    // Recomputed on every recomposition; it both locks the field and shows the password option or
    // hint.
    val exhaustedOrNeedsPassword = exhausted || needsPassword

    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Resend cooldown — counts down once a second, keyed on whether it runs (not on each tick).
    LaunchedEffect(cooldown > 0) {
        // A resend sets cooldown from 0 to 45, the key turns true and a new loop runs about 45
        // one-second ticks; reaching 0 turns the key false and the loop ends.
        while (cooldown > 0) { delay(1000); cooldown -= 1 }
    }

    fun verify() {
        // Drops repeated taps while a verification is already running.
        if (busy) return
        // The old message is cleared first so it isn't shown next to the new attempt.
        busy = true; error = null
        scope.launch {
            val result = signIn.verifyWith(email, code, challenge)
            // busy is cleared on every outcome; on success nothing else changes here.
            busy = false
            if (!result.ok) {
                error = result.error
                // Both flags are overwritten on each failure, so a failure that reports neither
                // clears them again.
                exhausted = result.exhausted; needsPassword = result.needsPassword
                if (result.exhausted) cooldown = 0   // re-enable the resend right there
            }
        }
    }

    fun resend() {
        // Drops repeated taps while a resend is already running.
        if (busy) return
        busy = true
        scope.launch {
            val result = signIn.resend(email)
            busy = false
            if (result.ok) {
                // Clearing exhausted turns the main button back into Continue and unlocks the
                // field unless a password is still needed.
                exhausted = false; error = null; cooldown = 45
                Toast.makeText(ctx, s[K.otpSent], Toast.LENGTH_SHORT).show()
            } else error = result.error
        }
    }

    FormColumn(prefs) {
        s[if (issued) K.otpCheckInbox else K.otpRetryIntro].fmt(email).paragraph()

        // Input keeps only letters and digits, up to 12, so "12 34-56" becomes "123456". Each edit
        // also clears the error.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter { c -> c.isLetterOrDigit() }.take(12); error = null },
            label = { Text(s[K.otpCodeLabel]) },
            leadingIcon = { Icon(NIcons.Mail, null, tint = Ink.Muted) },
            singleLine = true,
            // The field locks while busy, after exhaustion, or when a password is needed.
            readOnly = busy || exhaustedOrNeedsPassword,
            isError = error != null,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = Ink.Micro, style = MaterialTheme.typography.labelSmall) }

        // Offer a password sign-in when the code alone can't finish.
        if (exhaustedOrNeedsPassword) {
            // With no password callback, a hint text takes the place of the link.
            if (onUsePassword != null) {
                TextLink(
                    s[K.signInUsePassword],
                    NIcons.Lock,
                    onClick = { onUsePassword() },
                    modifier = Modifier.padding(top = Sp.S3, bottom = Sp.S3),
                )
            } else {
                Text(
                    s[K.signInMfaCodeHint],
                    color = Ink.Micro,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // When exhausted, the button is always enabled and requests a new code. Otherwise it needs
        // 4 to 12 characters and no call in flight: "123" stays disabled and "123456" enables it.
        BusyButton(
            if (exhausted) s[K.otpRequestNew] else s[K.otpContinue],
            busy = busy,
            enabled = if (exhausted) true else code.trim().length in 4..12 && !busy,
            modifier = Modifier.padding(top = Sp.S5),
        ) {
            if (exhausted) resend() else verify()
        }

        // Resend link, hidden while exhausted (the main button requests a new code then).
        if (!exhausted) {
            Row(Modifier.padding(top = Sp.S4), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = s[if (issued) K.otpDidntGet else K.signInNoTotpResend],
                    color = Ink.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(Sp.S1))
                // Shows the seconds left, for example 45 down to 1, and only accepts taps at 0
                // when nothing is busy.
                TextLink(
                    text = if (cooldown > 0) s[K.otpResendIn].fmt(cooldown) else s[K.otpResend],
                    enabled = cooldown == 0 && !busy,
                ) {
                    resend()
                }
            }
        }

        // Always shown, so the user can go back and change the email in any state.
        Row(Modifier.padding(top = Sp.S2), verticalAlignment = Alignment.CenterVertically) {
            Text(s[K.otpSentWrongEmail], color = Ink.Muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(Sp.S1))
            TextLink(s[K.otpChangeEmail]) { onChangeEmail() }
        }
    }
}

/*
 * Renders the one-time-code step of sign-in inside a column. All state lives in the caller's state
 * holders (code, error, verifying flag, resend countdown and others), which this function reads
 * and passes on to verify and resend. Three routes reach verify with the same arguments: typing a
 * sixth digit, the keyboard's Done action, and the verify button. The reissued flag picks the
 * title and subtitle and also hides the whole resend block.
 */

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
                codeScreenVerify(scope, isVerifying, error, signIn, email, password, code, didAutoSubmit, showPasswordLogin, resendCountdown)
            }
        },
        null,
        KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        { codeScreenVerify(scope, isVerifying, error, signIn, email, password, code, didAutoSubmit, showPasswordLogin, resendCountdown) },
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
        onClick = { codeScreenVerify(scope, isVerifying, error, signIn, email, password, code, didAutoSubmit, showPasswordLogin, resendCountdown) },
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
        // Set while a resend is in flight, so a second tap does not ask for another code.
        val resending = remember { mutableStateOf(false) }
        // The button stays disabled until the countdown reaches 0. For example, at 30 it is greyed
        // out and the row below shows signIn.countdown(30). With no password, clicking runs resend
        // with the shared error and countdown state. Otherwise the click goes to onUsePassword,
        // and the button shows the password wording.
        QuietButton(
            label = strings.get(
                if (onResend != null) K.otpNewCodeWithPassword
                else K.otpResend
            ),
            onClick = onResend ?: { codeScreenResend(scope, signIn, email, ctx, strings, didAutoSubmit, error, resendCountdown, resending) },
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

/*
 * Draws the Apple and Google sign-in buttons, an error line and an "or" divider, and runs the
 * Apple web sign-in through the browser. Tapping Apple makes a random state, opens the sign-in
 * URL, then remembers that state and marks the screen busy. When the shared AppleWeb.callback
 * value arrives, the effect pairs it with the saved state and clears both. It then stops on a
 * cancel, shows the generic error, or hands the token to finish. On resume with no answer
 * delivered, the pending attempt is dropped so the buttons enable again.
 */

@Composable
private fun GoogleDoor(signIn: SignIn) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the name of the provider in progress; any non-null value disables both buttons and
    // makes a repeated Apple tap return early.
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saveable so the state survives activity recreation while the browser is in front, letting
    // the later answer still be matched.
    val appleState = rememberSaveable { mutableStateOf<String?>(null) }
    val answer = AppleWeb.callback.collectAsState()

    // Completes the Apple web sign-in once the browser has delivered its answer.
    LaunchedEffect(answer.value, appleState.value) {
        val result = answer.value ?: return@LaunchedEffect
        val state = appleState.value ?: return@LaunchedEffect
        // Clearing the callback and the state before any other work means the effect, which reruns
        // when either key changes, never handles the same answer twice.
        AppleWeb.callback.value = null
        appleState.value = null
        busy.value = null
        if (signIn.appleWebCancelled(result)) return@LaunchedEffect
        // A null token from the answer and state counts as failure and shows the generic error.
        val token = signIn.appleWebToken(result, state)
        if (token == null) {
            error.value = signIn.genericError
        } else {
            scope.finishGoogleSignIn(signIn, busy, error, "apple", token)
        }
    }

    // Returning without a callback means the browser was left; drop the pending Apple sign-in.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only a pending attempt with no answer yet is dropped; an answer already present is left
        // for the effect above.
        if (appleState.value != null && AppleWeb.callback.value == null) {
            appleState.value = null
            busy.value = null
        }
    }

    val dark = Ink.dark
    // The container and content colours swap between black and white with the dark theme.
    Button(
        onClick = click@{
            if (busy.value != null) return@click
            error.value = null
            // A fresh state per attempt goes into the URL and is kept to check the answer against.
            val state = UUID.randomUUID().toString()
            runCatching {
                val uri = Uri.parse(signIn.appleWebUrl(state))
                // Falls back to a plain view intent when no Custom Tabs activity exists; if that
                // also throws, runCatching sends the failure to onFailure.
                try {
                    CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }.onSuccess {
                // Set only after a successful launch, so a failed launch leaves the buttons
                // enabled and shows the error.
                appleState.value = state
                busy.value = "apple"
            }.onFailure {
                error.value = signIn.genericError
            }
        },
        modifier = Modifier.fillMaxWidth().height(T.hPrimary),
        enabled = busy.value == null,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (dark) Color.White else Color.Black,
            contentColor = if (dark) Color.Black else Color.White,
        ),
    ) {
        appleButtonContent(signIn)
    }
    Spacer(Modifier.height(T.s3))
    TonalButton(
        onClick = { startGoogleSignIn(scope, busy, error, signIn, context) },
        modifier = Modifier.fillMaxWidth().height(T.hPrimary),
        enabled = busy.value == null,
    ) {
        googleButtonContent(busy, signIn)
    }
    error.value?.let {
        Spacer(Modifier.height(T.s2))
        ErrorLine(it)
    }
    // Two equal-weight dividers share the width left around the "or" text.
    Row(
        modifier = Modifier.padding(top = T.s2, bottom = T.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(Modifier.weight(1f), color = Ink.line)
        Text(
            signIn.or,
            Modifier.padding(horizontal = T.s3),
            color = Ink.quiet,
            style = TypeScale.caption,
        )
        HorizontalDivider(Modifier.weight(1f), color = Ink.line)
    }
}

/*
 * Builds parts of the sign-in screen: the Apple and Google button contents, a privacy-policy line
 * and the Google sign-in flow. Two MutableState<String?> values are shared. busy holds the
 * provider now signing in, or null when idle, and error holds the text to show. startGoogleSignIn
 * marks busy as "google", clears error and launches googleSignInFlow. That flow gets a Google ID
 * token from Credential Manager, passes it to SignIn.federated and clears busy on every path
 * except coroutine cancellation, which it rethrows. googleButtonContent reads busy to swap the
 * label for a spinner.
 */

@Composable
private fun RowScope.appleButtonContent(signIn: SignIn) {
    Icon(NIcons.apple, null, Modifier.size(18.dp))
    Spacer(Modifier.size(T.s2))
    Text(signIn.continueWithApple, style = TypeScale.label)
}

/**
 * Sets busy to the provider only once the coroutine runs, then clears it after federated returns.
 * A failed result leaves its error text in error.
 */
private fun CoroutineScope.finishGoogleSignIn(
    signIn: SignIn,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    provider: String,
    token: String,
): Job = launch {
    busy.value = provider
    val result = signIn.federated(provider, token)
    if (!result.ok) error.setErrorText(result.error)
    busy.value = null
}

// Ignores taps while a sign-in is already running.
private fun startGoogleSignIn(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    signIn: SignIn,
    context: Context,
) {
    // Any non-null provider counts as busy, so a tap is ignored while Google or any other provider
    // is signing in.
    if (busy.currentProvider != null) return
    // busy is set before launching, so a second tap that arrives before the coroutine starts is
    // already rejected.
    busy.setBusyProvider("google")
    // Clears error text from an earlier attempt so it does not show during the new one.
    error.setErrorText(null)
    scope.launch { googleSignInFlow(signIn, context, error, busy) }
}

@Composable
private fun RowScope.googleButtonContent(busy: MutableState<String?>, signIn: SignIn) {
    // The spinner shows only for "google". While a different provider is busy, this button keeps
    // its label.
    if (busy.currentProvider == "google") {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GoogleMark()
            Spacer(Modifier.width(T.s2))
            Text(signIn.continueWithGoogle, style = TypeScale.label)
        }
    }
}

@Composable
fun PrivacyLine(s: Strings, onPrivacy: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            s.get(K.gateLegalPrefix),
            color = Ink.quiet,
            style = TypeScale.caption,
        )
        Spacer(Modifier.width(T.s1))
        // Only the policy text is clickable, not the prefix. heightIn gives the small caption at
        // least the T.tapMin touch height.
        Box(
            modifier = Modifier
                .heightIn(min = T.tapMin)
                .clickable(onClick = onPrivacy),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                s.get(K.privacyPolicy),
                color = Ink.accent,
                style = TypeScale.caption.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * Read-only aliases over value. They name which of the two shared states a call site means.
 */
private val MutableState<String?>.errorText: String?
    get() = value

private val MutableState<String?>.currentProvider: String?
    get() = value

private val Context.signInWebClientId: String
    get() = getString(net.zalledor.android.R.string.google_web_client_id)

private suspend fun Context.requestGoogleIdToken(): String? {
    // Offers every Google account on the device, not only ones that authorized before. The server
    // client ID is read from string resources.
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(signInWebClientId)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    // Suspends while the account picker is shown. Cancellation and a missing credential surface as
    // exceptions, which googleSignInFlow handles.
    val result = CredentialManager.create(this).getCredential(this, request)
    val credential = result.credential
    // Any credential that is not a Google ID token credential yields null rather than an error.
    val isGoogle = credential is CustomCredential &&
        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    return if (isGoogle) {
        GoogleIdTokenCredential.createFrom(credential.data).idToken
    } else {
        null
    }
}

private fun MutableState<String?>.setBusyProvider(provider: String?) {
    value = provider
}

private fun MutableState<String?>.setErrorText(text: String?) {
    value = text
}

/** Google sign-in: credential-manager picker → Google id-token → SignIn.federated. */
internal suspend fun googleSignInFlow(
    signIn: SignIn,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    // A null token comes from a dismissed picker or a non-Google credential. Either way no
    // federated call is made and only busy is cleared.
    val token = try {
        context.requestGoogleIdToken()
    } catch (cancel: GetCredentialCancellationException) {
        null // user dismissed the picker — not an error
    } catch (noCredential: NoCredentialException) {
        error.setErrorText(context.getString(net.zalledor.android.R.string.signin_err_no_google))
        busy.setBusyProvider(null)
        return
    } catch (
        @Suppress("TooGenericExceptionCaught") unknown: Exception,
    ) {
        // Coroutine cancellation is rethrown so it propagates instead of being shown as error
        // text.
        if (unknown is kotlinx.coroutines.CancellationException) throw unknown
        // A null exception message falls back to the generic error text.
        error.setErrorText(unknown.message ?: signIn.genericError)
        busy.setBusyProvider(null)
        return
    }
    if (token != null) {
        val result = signIn.federated("google", token)
        if (!result.ok) error.setErrorText(result.error)
    }
    busy.setBusyProvider(null)
}

/*
 * The door screen and the steps the screens and their actions share: the email submit, the
 * code screen's verify and resend, the password submit, and the small parts CodeScreen draws
 * with (TextLink, BusyButton, Sp, fmt, paragraph).
 */

/**
 * The sign-in door: Apple and Google, the email that gets a code, and the password link, over
 * the privacy line. [onChallenge] gets the email a code went to (the token is empty: an email
 * code finishes no password step).
 */
@Composable
fun SignInDoorScreen(
    signIn: SignIn,
    s: Strings,
    onPrivacy: () -> Unit,
    onPassword: (() -> Unit)?,
    onChallenge: (email: String, token: String) -> Unit,
) {
    val email = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    FormColumn(footer = { PrivacyLine(s, onPrivacy) }) {
        signInFormContent(null, s, signIn, email, scope, onChallenge, onPassword, error, submitting)
    }
}

/**
 * The code step: the code sent to [email], checked as it is typed; [challenge] is the second
 * factor of a password sign-in, whose new codes come through the password step ([onUsePassword]).
 */
@Composable
fun CodeStepScreen(
    signIn: SignIn,
    s: Strings,
    email: String,
    challenge: String?,
    onUsePassword: () -> Unit,
    onChangeEmail: () -> Unit,
) {
    val code = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val verifying = remember { mutableStateOf(false) }
    val exhausted = remember { mutableStateOf(false) }
    val needsPassword = remember { mutableStateOf(false) }
    val countdown = rememberSaveable { mutableIntStateOf(RESEND_SECONDS) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    LaunchedEffect(countdown.intValue > 0) {
        while (countdown.intValue > 0) { delay(1000); countdown.intValue -= 1 }
    }
    FormColumn {
        codeScreenContent(
            null, s, false, email, code, signIn, verifying.value, scope, challenge, countdown,
            onUsePassword, ctx, onChangeEmail, error, verifying, exhausted, needsPassword,
        )
    }
}

private fun signInEmailValue(email: MutableState<String>): String = email.value

private fun setSignInEmail(email: MutableState<String>, value: String) { email.value = value }

private fun signInEmailError(error: MutableState<String?>): String? = error.value

private fun setSignInEmailError(error: MutableState<String?>, value: String?) { error.value = value }

private fun isSignInSubmitting(submitting: MutableState<Boolean>): Boolean = submitting.value

/** The door's email submit: sends a code, then hands the trimmed address on. */
private fun submitEmailSignIn(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    emailError: MutableState<String?>,
    signIn: SignIn,
    onChallenge: (email: String, token: String) -> Unit,
    email: MutableState<String>,
) {
    if (submitting.value) return
    submitting.value = true
    emailError.value = null
    scope.launch {
        val result = signIn.sendCode(email.value)
        submitting.value = false
        if (result.ok) onChallenge(email.value.trim(), "") else emailError.value = result.error
    }
}

/** The email step's submit: sends a code and reports the address and whether it was mailed. */
internal fun signInScreenSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    signIn: SignIn,
    onCodeSent: (doorId: String?, isSignUp: Boolean) -> Unit,
    email: MutableState<String>,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        val result = signIn.sendCode(email.value)
        busy.value = false
        if (result.ok) onCodeSent(email.value.trim(), result.issued) else error.value = result.error
    }
}

/** The password step's submit; a second factor's challenge goes on to [onChallenge]. */
internal fun passwordScreenSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    signIn: SignIn,
    email: MutableState<String>,
    password: MutableState<String>,
    onChallenge: (doorId: String, challenge: String) -> Unit,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        val result = signIn.password(email.value, password.value)
        busy.value = false
        if (!result.ok) error.value = result.error else result.challenge?.let { onChallenge(email.value.trim(), it) }
    }
}

/** The code step's verify: a failure shows its text and may end the code or ask for the password. */
internal fun codeScreenVerify(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    signIn: SignIn,
    email: String,
    challenge: String?,
    code: MutableState<String>,
    exhausted: MutableState<Boolean>,
    needsPassword: MutableState<Boolean>,
    cooldown: MutableIntState,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        val result = signIn.verifyWith(email, code.value, challenge)
        busy.value = false
        if (!result.ok) {
            error.value = result.error
            exhausted.value = result.exhausted
            needsPassword.value = result.needsPassword
            if (result.exhausted) cooldown.intValue = 0
        }
    }
}

/** The code step's resend: a new code restarts the countdown the server keeps between codes. */
internal fun codeScreenResend(
    scope: CoroutineScope,
    signIn: SignIn,
    email: String,
    context: Context,
    strings: Strings,
    exhausted: MutableState<Boolean>,
    error: MutableState<String?>,
    cooldown: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // Drops repeated taps while a resend is already running.
    if (busy.value) return
    busy.value = true
    scope.launch {
        val result = signIn.resend(email)
        busy.value = false
        if (result.ok) {
            exhausted.value = false
            error.value = null
            cooldown.intValue = RESEND_SECONDS
            Toast.makeText(context, strings[K.otpSent], Toast.LENGTH_SHORT).show()
        } else {
            error.value = result.error
        }
    }
}

/** Seconds between two codes for one email. */
private const val RESEND_SECONDS = 30

/** The spacing steps CodeScreen lays out with. */
private object Sp {
    val S1: Dp = T.s1
    val S2: Dp = T.s2
    val S3: Dp = T.s3
    val S4: Dp = T.s4
    val S5: Dp = T.s5
}

/** Fills the text's `{name}` placeholders, in order, with [args]. */
private fun String.fmt(vararg args: Any): String {
    var i = 0
    return Regex("\\{\\w+\\}").replace(this) { m -> args.getOrNull(i++)?.toString() ?: m.value }
}

/** The text as a body paragraph of a form. */
@Composable
private fun String.paragraph() {
    Text(this, color = Ink.secondary, style = TypeScale.body, modifier = Modifier.padding(bottom = Sp.S4))
}

/** A tappable line of accent text, with an optional leading glyph. */
@Composable
private fun TextLink(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(Sp.S1))
        }
        Text(text, style = TypeScale.label)
    }
}

/** The main button, showing a spinner while [busy]. */
@Composable
private fun BusyButton(
    label: String,
    busy: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = PrimaryButton(label, busy, onClick, modifier, enabled)
