package net.zalledor.testing

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.auth.Session
import net.zalledor.shared.store.MemoryStore
import net.zalledor.stubs.device.DeviceServer

/** A seeded account's own Session on the device's server stand-in (a new code comes 30 s after the last). */
fun deviceSession(email: String): Session = runBlocking {
    DeviceServer.ensure()
    val session = Session(MemoryStore(), System.getProperty(DeviceServer.BASE_URL))
    if (!session.requestOtp(email)) {
        Thread.sleep(31_000)
        session.requestOtp(email)
    }
    session.verifyOtp(email, DeviceServer.code(email))
    session
}
