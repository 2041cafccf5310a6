package net.zalledor.testing

import java.util.concurrent.atomic.AtomicInteger
import net.zalledor.shared.auth.Session

private val made = AtomicInteger()

/** [StandIn.session] answered in English. */
fun englishSession(email: String): Session = StandIn.session(email).apply { setLanguage("en") }

/** An English Session of a new account (signed up by its first code), for tests that change an account. */
fun freshSession(): Session = englishSession("someone${made.incrementAndGet()}.${System.nanoTime()}@mail.test")
