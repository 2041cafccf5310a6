/*
 * Device-wide app preferences kept in the SecureStore. Telemetry is off until the user turns it
 * on.
 */
package net.zalledor.shared.store

class AppPrefs(private val store: SecureStore) {
    /** Consent to crash and feature telemetry. */
    var telemetryOn: Boolean
        get() = store.read(TELEMETRY) == "true"
        set(on) = store.write(TELEMETRY, on.toString())

    private companion object {
        const val TELEMETRY = "prefs.telemetry"
    }
}
