/*
 * Because the interface is sealed, a when expression can branch exhaustively on Loading, Ready and
 * Failed. load runs one read and folds its outcome into a Load.
 */
package net.zalledor.feature.requests

import kotlin.coroutines.cancellation.CancellationException
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Strings

// State of an asynchronous load: in progress, finished with a value, or failed.
sealed interface Load<out T> {
    /**
     * Typed as Load<Nothing>, which the out variance lets stand in for any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val text: String, val forbidden: Boolean, val gone: Boolean, val ref: String? = null) : Load<Nothing>
}

/**
 * Runs [block]; a failure becomes the text shown, flagged forbidden for a refused read and gone for
 * one that no longer exists. Cancellation passes through.
 */
suspend fun <T> load(s: Strings, block: suspend () -> T): Load<T> = try {
    Load.Ready(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Load.Failed(failureText(e, s), e is Failure.Forbidden, e is Failure.NotFound, failureReference(e, s))
}
