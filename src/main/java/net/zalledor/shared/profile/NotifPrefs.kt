package net.zalledor.shared.profile

/** Notification preferences: the push switch, quiet hours and the families of types. */
data class NotifPrefs(
    val pushEnabled: Boolean,
    val quietStart: String?,
    val quietEnd: String?,
    val families: List<NotifFamily>,
)
