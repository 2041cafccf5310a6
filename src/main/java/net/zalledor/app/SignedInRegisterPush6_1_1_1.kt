/*
 * A suspending action that passes a token fixed at construction to the session's registerPush each
 * time it runs.
 */
package net.zalledor.app

import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.auth.Session

// Registers the push token with the session.
internal class SignedInRegisterPush6_1_1(
    private val session: Session,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.registerPush(token)
    }
}
