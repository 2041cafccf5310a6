/*
 * Immutable notifications-screen state; the defaults describe a first load in progress, with no
 * groups, chips, errors or unread items and an empty bell label.
 */
package net.zalledor.shared.notifications

data class NotificationsView(
    val loading: Boolean = true,
    val error: String? = null,
    val forbidden: Boolean = false,
    val errorRef: String? = null,
    val family: String? = null,
    val chips: List<FamilyChip> = emptyList(),
    val groups: List<NotificationGroup> = emptyList(),
    val empty: String? = null,
    val emptyIsGoodNews: Boolean = false,
    val anyUnread: Boolean = false,
    val hasMore: Boolean = false,
    val moreFailed: Boolean = false,
    val unreadTotal: Int = 0,
    val bellLabel: String = "",
)
