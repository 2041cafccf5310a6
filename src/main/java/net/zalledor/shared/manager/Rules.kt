/*
 * Turns a thrown failure into user-facing text. noteError runs first on every path, then the
 * Failure subtype picks the message. Any other Throwable gets the generic error.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.noteError
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Maps a failure to the message shown to the user, after noting the error.
 */
fun failureMessage(e: Throwable, s: Strings, forbidden: String? = null): String {
    noteError()
    return when (e) {
        is Failure.Domain -> e.serverMessage
        is Failure.Forbidden -> forbidden ?: s.get(K.forbiddenTitle)
        is Failure.NotFound -> s.get(K.errorNotFound)
        is Failure.Network -> s.get(K.errorNetwork)
        is Failure.RateLimited -> s.get(K.loginRateLimited)
        is Failure.Paused ->
            if (e.code == "GENERATION_PAUSED") {
                // Only the GENERATION_PAUSED code gets its own text, and other pause codes fall
                // back to generic.
                s.get(K.generationPaused)
            } else {
                s.get(K.errorGeneric)
            }
        else -> s.get(K.errorGeneric)
    }
}

fun Throwable.failureMessage(s: Strings): String = failureMessage(this, s)
