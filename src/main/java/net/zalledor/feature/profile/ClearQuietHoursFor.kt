package net.zalledor.feature.profile

import net.zalledor.shared.profile.NotifPrefs
import net.zalledor.shared.profile.Preferences

/** Clear quiet hours. */
suspend fun clearQuietHoursFor(prefs: Preferences): Pair<NotifPrefs?, String> = prefs.clearQuietHours()
