package net.zalledor.feature.profile

import net.zalledor.shared.profile.NotifPrefs
import net.zalledor.shared.profile.Preferences

/** Set the quiet-hours window from a start and an end time. */
suspend fun pickQuietHours(prefs: Preferences, start: String, end: String): Pair<NotifPrefs?, String> =
    prefs.setQuietHours(start, end)
