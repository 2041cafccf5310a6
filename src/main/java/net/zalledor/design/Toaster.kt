/*
 * Shows one snackbar message at a time through the given host, launching each call in the supplied
 * scope so callers need not suspend. LocalToast hands the one Toaster down to every screen; the
 * app root provides it next to the host that shows the snackbars.
 */
package net.zalledor.design

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One popup, one voice — ZalleDor's toaster. Replace-not-stack: a new toast
 * dismisses the current one first.
 */
class Toaster(private val host: SnackbarHostState, private val scope: CoroutineScope) {
    fun show(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        scope.launch {
            // Dismissing first keeps the new message from waiting behind the current one; the
            // older call's showSnackbar then returns Dismissed, so its onAction never runs.
            host.currentSnackbarData?.dismiss()
            val result = host.showSnackbar(
                message = message,
                actionLabel = actionLabel,
                withDismissAction = false,
                duration = if (actionLabel != null) SnackbarDuration.Long else SnackbarDuration.Short,
            )
            if (result == SnackbarResult.ActionPerformed) onAction?.invoke()
        }
    }

    /** The same toast; whether the act went through ([ok]) does not change the one voice. */
    fun show(ok: Boolean, message: String) = show(message)

    /** The same as [show] without an action. */
    fun say(message: String) = show(message)
}

/** The app's one [Toaster]; reading it outside the app root's provider fails. */
val LocalToast = staticCompositionLocalOf<Toaster> { error("no Toaster provided") }

/** [LocalToast] under the other names the screens read it by. */
@get:JvmName("getlocalToastAlias") val localToast get() = LocalToast
val LocalToaster get() = LocalToast
