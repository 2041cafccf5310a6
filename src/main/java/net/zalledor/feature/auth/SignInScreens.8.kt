/*
 * Builds parts of the sign-in screen: the Apple and Google button contents, a privacy-policy line
 * and the Google sign-in flow. Two MutableState<String?> values are shared. busy holds the
 * provider now signing in, or null when idle, and error holds the text to show. startGoogleSignIn
 * marks busy as "google", clears error and launches googleSignInFlow. That flow gets a Google ID
 * token from Credential Manager, passes it to SignIn.federated and clears busy on every path
 * except coroutine cancellation, which it rethrows. googleButtonContent reads busy to swap the
 * label for a spinner.
 */
package net.zalledor.feature.auth

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.zalledor.design.GoogleMark
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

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
        // A null exception message clears error, leaving no text shown.
        error.setErrorText(unknown.message)
        busy.setBusyProvider(null)
        return
    }
    if (token != null) {
        val result = signIn.federated("google", token)
        if (!result.ok) error.setErrorText(result.error)
    }
    busy.setBusyProvider(null)
}
