/*
 * Draws the Apple and Google sign-in buttons, an error line and an "or" divider, and runs the
 * Apple web sign-in through the browser. Tapping Apple makes a random state, opens the sign-in
 * URL, then remembers that state and marks the screen busy. When the shared AppleWeb.callback
 * value arrives, the effect pairs it with the saved state and clears both. It then stops on a
 * cancel, shows the generic error, or hands the token to finish. On resume with no answer
 * delivered, the pending attempt is dropped so the buttons enable again.
 */
package net.zalledor.feature.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.UUID
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn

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
            finish(scope, signIn, busy, error, "apple", token)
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
        AppleButtonLabel(signIn)
    }
    Spacer(Modifier.height(T.s3))
    TonalButton(
        onClick = { googleClick(scope, busy, error, signIn, context) },
        modifier = Modifier.fillMaxWidth().height(T.hPrimary),
        enabled = busy.value == null,
    ) {
        GoogleButtonLabel(busy, signIn)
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
