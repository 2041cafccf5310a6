package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.Onboarding

/** Loads the governorates of the given country. */
internal suspend fun loadGovernorates(onboarding: Onboarding, country: String): List<Choice> =
    onboarding.governorates(country)
