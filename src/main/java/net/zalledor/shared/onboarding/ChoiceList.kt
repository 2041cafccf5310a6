package net.zalledor.shared.onboarding

/** The display list of pick rows, plus whether more are marked as coming soon. */
data class ChoiceList(val rows: List<Choice>, val moreSoon: Boolean)
