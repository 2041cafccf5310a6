package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.Onboarding

/** Loads the hospitals for the given governorate, area and type. */
internal suspend fun loadHospitals(
    onboarding: Onboarding,
    governorate: String,
    area: String,
    type: String,
): List<Choice> = onboarding.hospitals(governorate, area, type)
