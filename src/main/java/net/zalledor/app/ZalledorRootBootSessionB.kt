/*
 * Suspending wrapper that calls boot on the given session, nothing more.
 */
package net.zalledor.app

import net.zalledor.shared.auth.Session

/** Boots the [Session]; runs inside a coroutine. */
internal suspend fun bootSessionB(session: Session) {
    session.boot()
}
