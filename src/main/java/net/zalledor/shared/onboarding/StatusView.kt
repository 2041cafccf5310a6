package net.zalledor.shared.onboarding

/**
 * What the onboarding status card shows.
 */
data class StatusView(
    val verified: Boolean,
    val rejected: Boolean,
    val title: String,
    val body: String?,
    val hasRequest: Boolean,
    val hospital: String,
    val line: String,
    val reason: String?,
    val submitted: String?,
)
