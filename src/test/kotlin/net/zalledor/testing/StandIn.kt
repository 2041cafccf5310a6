package net.zalledor.testing

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.auth.Session
import net.zalledor.shared.store.MemoryStore
import net.zalledor.stubs.server.Server

/**
 * Test helper: one server stand-in for the whole test run, and the project's own Session signed in
 * to it with an email code, as the app does.
 */
object StandIn {
    val server: Server by lazy { Server().start() }

    /** A Session signed in as [email] (a seeded account, README "Stand-ins"). */
    fun session(email: String): Session = runBlocking {
        val session = Session(MemoryStore(), server.baseUrl)
        check(session.requestOtp(email)) { "no code issued for $email" }
        session.verifyOtp(email, server.db.auth.codes.getValue(email).code)
        session
    }
}
