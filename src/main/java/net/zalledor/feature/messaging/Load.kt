/*
 * Sealed, so a when over Load covers all three cases; Loading and Failed use Nothing to fit any
 * Load<T>. load runs a fetch into a Load, and Failed draws a failed one: a forbidden read as the
 * "not allowed here" state, any other failure with a Retry.
 */
package net.zalledor.feature.messaging

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.concurrent.CancellationException
import net.zalledor.design.EmptyState
import net.zalledor.design.NIcons
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging

/** Result of loading a value: in progress, ready, or failed (optionally forbidden, with a reference). */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val text: String, val forbidden: Boolean, val ref: String? = null) : Load<Nothing>
}

/** Runs [block]; a failure becomes its text, with a server Forbidden flagged. Cancellation passes. */
suspend fun <T> load(m: Messaging, block: suspend () -> T): Load<T> = try {
    Load.Ready(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Load.Failed(failureText(e, m.s), e is Failure.Forbidden, failureReference(e, m.s))
}

@Composable
fun Failed(f: Load.Failed, m: Messaging, onRetry: () -> Unit) {
    if (f.forbidden) {
        EmptyState(m.line(K.forbiddenTitle), m.line(K.forbiddenBody), icon = NIcons.lock, reference = f.ref)
    } else {
        EmptyState(
            f.text,
            icon = NIcons.warnOutline,
            reference = f.ref,
            action = { TonalButton(onClick = onRetry) { Text(m.line(K.retry), style = TypeScale.label) } },
        )
    }
}
