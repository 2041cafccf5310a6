package net.zalledor.shared.onboarding

/** Presentation-free account notice. */
data class AccountNotice(
    val id: String,
    val title: String,
    val body: String,
    val date: String,
)
