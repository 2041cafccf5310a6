/*
 * Adapts the platform time-picker callback to onNotificationTimePicked. The listener holds the
 * enabled flag, the start and end strings, its collaborators and the shared preferences state, all
 * fixed when it is built. Each pick forwards those values unchanged, followed by the picker, hour
 * and minute. A listener built before the state changes still passes the older values.
 */
package net.zalledor.feature.profile

import android.app.TimePickerDialog
import android.widget.TimePicker

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.NotifPrefs
import net.zalledor.shared.profile.Preferences

/**
 * Forwards the time picked in the notification settings' time picker, together with the state
 * captured when the picker was opened, to its handler.
 */
internal class PickTimeListener(
    private val enabled: Boolean,
    private val start: String,
    private val end: String,
    private val toast: Toaster,
    private val strings: Strings,
    private val notifPrefs: NotifPrefs,
    private val preferences: Preferences,
    private val scope: CoroutineScope,
    private val state: MutableState<NotifPrefs?>,
) : TimePickerDialog.OnTimeSetListener {
    /**
     * TimePickerDialog reports hour in 24-hour form (0–23) and minute as 0–59, whatever the
     * display mode.
     */
    override fun onTimeSet(picker: TimePicker, hour: Int, minute: Int) {
        onNotificationTimePicked(
            enabled,
            start,
            end,
            toast,
            strings,
            notifPrefs,
            preferences,
            scope,
            state,
            picker,
            hour,
            minute,
        )
    }
}
