/*
 * The server stand-in for the device stand-in: one per JVM, started on the first ensure(), and a
 * new one on the seed for each test class, so no class reads what another left. Its
 * base URL goes to the app through the JVM property ZalledorApplication reads, and its mailbox
 * (the sign-in codes it "mailed"), the telemetry events it received and whether it is answering
 * a request through JDK-typed entries of the system properties, so they reach a Robolectric
 * sandbox, whose class loader is not the one that started the server.
 */
package net.zalledor.stubs.device

import java.util.function.BooleanSupplier
import java.util.function.Function
import net.zalledor.stubs.server.Server
import net.zalledor.stubs.server.obj
import net.zalledor.stubs.server.str

object DeviceServer {
    /** The JVM property ZalledorApplication reads the base URL from. */
    const val BASE_URL = "zalledor.baseUrl"
    private const val MAILBOX = "zalledor.device.mailbox"
    private const val BUSY = "zalledor.device.busy"
    private const val EVENTS = "zalledor.device.events"
    private const val OWNER = "zalledor.device.owner"
    private const val STOP = "zalledor.device.stop"

    /** Starts the server stand-in unless one is already running for this JVM and the calling test class. */
    @Synchronized
    fun ensure() {
        val owner = Thread.currentThread().stackTrace.map { it.className.substringBefore('$') }
            .firstOrNull { it.startsWith("net.zalledor.") && it.endsWith("Test") }
        if (System.getProperty(BASE_URL) != null && System.getProperty(OWNER) == owner) return
        (System.getProperties()[STOP] as? Runnable)?.run()
        val server = Server().start()
        System.getProperties()[STOP] = Runnable { server.stop() }
        if (owner != null) System.setProperty(OWNER, owner)
        // The live code of an email (a sign-in code, else the code of an email change to it); for
        // "", the last sign-in code mailed to anyone.
        System.getProperties()[MAILBOX] = Function<String, String?> { email ->
            val codes = server.db.auth.codes
            (if (email.isEmpty()) codes.values.maxByOrNull { it.sentAt } else codes[email.lowercase()])?.code
                ?: server.db.rows("accounts").firstNotNullOfOrNull { a ->
                    a.obj("email_change")?.takeIf { it.str("new_email") == email.lowercase() }?.str("code")
                }
        }
        System.getProperties()[EVENTS] = Function<String, List<String?>> { install ->
            server.db.rows("telemetry_events").filter { it.str("install_id") == install }.map { it.str("name") }
        }
        System.getProperties()[BUSY] = BooleanSupplier { server.busy > 0 }
        System.setProperty(BASE_URL, server.baseUrl)
        println("[device] server stand-in at ${server.baseUrl}")
    }

    /** True while the server stand-in is answering a request. */
    fun busy(): Boolean = (System.getProperties()[BUSY] as? BooleanSupplier)?.asBoolean == true

    /** The names of the telemetry events the server stand-in received from the app installed as [install]. */
    @Suppress("UNCHECKED_CAST")
    fun events(install: String): List<String?> = (System.getProperties()[EVENTS] as Function<String, List<String?>>).apply(install)

    /** The sign-in code last mailed to [email] (any email when empty). */
    fun code(email: String = ""): String {
        @Suppress("UNCHECKED_CAST")
        val mailbox = System.getProperties()[MAILBOX] as? Function<String, String?> ?: error("no server stand-in runs")
        return mailbox.apply(email) ?: error("no sign-in code was mailed${if (email.isEmpty()) "" else " to $email"}")
    }
}
