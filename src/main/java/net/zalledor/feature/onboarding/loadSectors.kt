package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.Onboarding

/** Loads the sectors for the given governorate and area. */
internal suspend fun loadSectors(onboarding: Onboarding, governorate: String, area: String): List<Choice> =
    onboarding.sectors(governorate, area)
