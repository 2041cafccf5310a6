/*
 * Runs Google sign-in as one suspend call: it asks the credential manager for a Google ID
 * credential, pulls out its ID token and trades it with the sign-in service. Outcomes are reported
 * only through the error and busy holders.
 */
package net.zalledor.feature.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import net.zalledor.shared.auth.SignIn

/**
 * The native Google door. Android runs the credential-picker sheet scoped to
 * [SignIn.googleServerClientId]; the resulting ID token is exchanged through
 * [SignIn.federated] ("google"). A failed exchange shows its error, any other
 * failure the generic error, and [busy] is cleared on every way out.
 */
suspend fun googleDoorSignIn(
    signIn: SignIn,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    // Any failure inside this block falls to one of the catch blocks below, including a credential
    // whose data the Google parser cannot read.
    try {
        val response =
            CredentialManager.create(context).getCredential(
                context,
                GetCredentialRequest.Builder()
                    .addCredentialOption(
                        GetSignInWithGoogleOption.Builder(signIn.googleServerClientId).build(),
                    )
                    .build(),
            )
        val result =
            signIn.federated("google", GoogleIdTokenCredential.createFrom(response.credential.data).idToken)
        // A successful exchange leaves error untouched, so an earlier message stays until
        // something else clears it.
        if (!result.ok) error.value = result.error
    } catch (e: CancellationException) {
        // A structured-concurrency cancellation must escape the suspend body, not
        // be converted into a visible error.
        busy.value = null
        // Busy is cleared before rethrowing because the rethrow skips the final reset below.
        throw e
    } catch (_: GetCredentialCancellationException) {
        // The user dismissed the sheet — not an error.
    } catch (_: Throwable) {
        // The catch order matters: both cancellation cases must come before this catch-all, or
        // they would surface as the generic error.
        error.value = signIn.genericError
    }
    // Reached after success, a failed exchange, a dismissed sheet or a generic error, so busy is
    // always null on normal return.
    busy.value = null
}
