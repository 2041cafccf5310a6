package net.zalledor.feature.profile

import net.zalledor.shared.profile.Preferences

/**
 * Sets quiet hours from 22:00 to 06:00 through [Preferences.setQuietHours] and returns its result.
 */
internal suspend fun applyQuietHours(preferences: Preferences) = preferences.setQuietHours("22:00", "06:00")
