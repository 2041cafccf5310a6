package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.Onboarding

// The jobs this account can pick from.
internal suspend fun Onboarding.jobChoices(): List<Choice> =
    jobs()
