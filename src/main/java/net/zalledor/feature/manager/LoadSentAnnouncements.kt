/*
 * Fetches the list of sent announcement cards, delegating entirely to Announcements.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.SentCard

internal suspend fun loadSentAnnouncements(
    announcements: Announcements,
): List<SentCard> = announcements.sent()
