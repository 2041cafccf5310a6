package net.zalledor.feature.profile

import net.zalledor.shared.profile.Preferences

/**
 * Turns push notifications on or off through [Preferences.setPushEnabled] and returns its result.
 */
internal suspend fun enablePush(
    preferences: Preferences,
    on: Boolean,
) = preferences.setPushEnabled(on)
