/*
 * Turns request failures into user-facing text and an optional reference line, and stamps the
 * error time that the review prompt uses.
 */
package net.zalledor.shared.auth

import kotlin.time.Clock
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.ReviewPrompt

/** The visible reference of a failed request, wrapped in bidi isolates; none for NotFound. */
fun failureReference(e: Throwable, s: Strings): String? {
    val id = (e as? Failure)?.requestId ?: return null
    // NotFound gets no reference even when it carries a request id.
    if (e is Failure.NotFound) return null
    // U+2066 and U+2069 isolate the id so it does not reorder the surrounding text.
    return s.fillOne(K.errorRequestId, "id", "\u2066$id\u2069")
}

/** Shared failure-text decision; also records the error time. */
fun failureText(e: Throwable, s: Strings): String {
    // Every call records the time first, whatever the failure type.
    noteError()
    return when (e) {
        is Failure.Network -> s.get(K.errorNetwork)
        is Failure.Domain -> e.serverMessage
        is Failure.Forbidden -> s.get(K.forbiddenTitle)
        is Failure.NotFound -> s.get(K.errorNotFound)
        is Failure.RateLimited -> s.get(K.loginRateLimited)
        else -> s.get(K.errorGeneric)
    }
}

@JvmName("failureTextOf") fun Throwable.failureText(s: Strings): String = failureText(this, s)

/** Records the time of the latest error for the review prompt. */
fun noteError() {
    ReviewPrompt.lastErrorAt = Clock.System.now()
}
