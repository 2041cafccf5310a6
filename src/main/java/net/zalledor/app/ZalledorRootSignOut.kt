/*
 * Gives coroutine code a one-argument entry point for ending the session.
 */
package net.zalledor.app

import net.zalledor.shared.auth.Session

/** Signs the [Session] out, with the default sign-out options; runs inside a coroutine. */
internal suspend fun signOutSession(session: Session) {
    session.signOut()
}
