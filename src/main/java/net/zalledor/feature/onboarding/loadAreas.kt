package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.Onboarding

/** Loads the areas offered for a picked governorate. */
internal suspend fun loadAreas(onboarding: Onboarding, governorate: String): List<Choice> =
    onboarding.areas(governorate)
