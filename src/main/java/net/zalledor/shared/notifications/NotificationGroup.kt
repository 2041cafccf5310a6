package net.zalledor.shared.notifications

/** A titled group of notification rows. */
data class NotificationGroup(
    val title: String,
    val rows: List<NotificationRow>,
)
