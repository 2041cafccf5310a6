/*
 * Sends a telemetry on/off choice and brings local state in line with the reply. The busy flag
 * always clears, and a failed enable rolls back both the stored setting and the on-screen switch.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.Preferences
import net.zalledor.shared.store.AppPrefs

/**
 * Apply the telemetry switch: sends the new value, clears the busy flag, turns the switch back off
 * when enabling failed, and shows the answer's toast if it has one.
 */
suspend fun applyTelemetry(
    prefs: Preferences,
    enabled: Boolean,
    app: AppPrefs,
    busy: MutableState<Boolean>,
    on: MutableState<Boolean>,
    toaster: Toaster,
) {
    val answer = prefs.setTelemetry(enabled)
    busy.value = false
    // A failed disable leaves both values untouched.
    if (!answer.ok && enabled) {                  // not activated — revert the switch
        app.telemetryOn = false
        on.value = false
    }
    answer.toast?.let { toaster.show(it) }
}
