package net.zalledor.feature.profile

import net.zalledor.shared.profile.NotifPrefs
import net.zalledor.shared.profile.NotifType
import net.zalledor.shared.profile.Preferences

/** Toggle one notification type by its event type. */
suspend fun setTypeFor(prefs: Preferences, type: NotifType, on: Boolean): Pair<NotifPrefs?, String> =
    prefs.setType(type.eventType, on)
