package net.zalledor.shared.onboarding

/** Generic, presentation-free pick row. */
data class Choice(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val soon: Boolean = false,
)
