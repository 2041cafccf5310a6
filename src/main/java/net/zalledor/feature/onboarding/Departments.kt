package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.Onboarding

// The departments offered for the given id.
internal suspend fun loadDepartments(onboarding: Onboarding, id: String): List<Choice> =
    onboarding.departments(id)
