package net.zalledor.feature.onboarding

import net.zalledor.shared.onboarding.CascadeStep
import net.zalledor.shared.onboarding.Choice

/** One picker sheet: which step, its label copy, and how to load its rows. */
internal class Sheet(
    val step: CascadeStep,
    val title: String,
    val listSoon: Boolean,
    val empty: String?,
    val load: suspend () -> List<Choice>,
)
