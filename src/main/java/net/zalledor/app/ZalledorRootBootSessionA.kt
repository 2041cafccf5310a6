/*
 * Suspending wrapper that lets a coroutine launcher boot the session.
 */
package net.zalledor.app

import net.zalledor.shared.auth.Session

/** Boots the [Session]; runs inside a coroutine. */
internal suspend fun bootSessionA(session: Session) {
    session.boot()
}
