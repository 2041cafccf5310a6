/*
 * A suspending action that sends a stored token to the session's registerPush each time it is
 * invoked.
 */
package net.zalledor.app

import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.auth.Session

// Registers the push token with the session once notifications were asked for.
internal class SignedInRegisterPushAskNotify(
    private val session: Session,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.registerPush(token)
    }
}
