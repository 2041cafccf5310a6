/*
 * The Google account picker as one suspend call, for the account settings' Google link: it asks
 * the credential manager for a Sign in with Google credential and returns its ID token, or null
 * when the person dismisses the picker.
 */
package net.zalledor.feature.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Opens the system Google account picker and returns the chosen account's ID token
 * for [serverClientId], or null if the user cancels.
 */
suspend fun googleIdToken(context: Context, serverClientId: String): String? =
  try {
    // The Sign in with Google option asks for an ID token issued for serverClientId and shows the
    // full account picker, not only accounts that were authorised before.
    val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    // getCredential suspends while the system UI is on screen. Any failure other than
    // cancellation, such as a missing credential, is thrown on to the caller.
    val result = CredentialManager.create(context).getCredential(context, request)
    // createFrom reads the returned credential's data Bundle as a Google ID token credential, and
    // idToken is its token string.
    GoogleIdTokenCredential.createFrom(result.credential.data).idToken
  } catch (_: GetCredentialCancellationException) {
    null // user dismissed the account picker
  }
