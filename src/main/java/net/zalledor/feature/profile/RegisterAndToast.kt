/*
 * Runs a device re-registration and reports the outcome in one toast. A false return and any
 * thrown error both map to the failure text.
 */
package net.zalledor.feature.profile

import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** Re-register the device and tell the user the outcome; a false result or a throw both show the failure message. */
suspend fun registerAndToast(toaster: Toaster, strings: Strings, reRegister: suspend () -> Boolean) {
    val ok = try { reRegister() } catch (_: Throwable) { false }
    toaster.show(strings.get(if (ok) K.notifDeviceRegistered else K.notifDeviceFailed))
}
