/*
 * Renders the screen where the user enters a one-time sign-in code sent to an email address, plus
 * a helper for a password field's eye icon. CodeScreen keeps its own state: the typed code, an
 * error, flags for a call in flight, exhausted codes and a needed password, and a resend cooldown.
 * Its local verify and resend functions call SignIn in coroutines and write the results back into
 * that state. The state then decides whether the field is locked, what the main button says and
 * does, whether a password option appears and when the resend link is enabled.
 */
package net.zalledor.feature.auth

import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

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
        scope.launch {
            val result = signIn.resend(email)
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
                    { onUsePassword() },
                    NIcons.Lock,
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
