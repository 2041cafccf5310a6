/*
 * Suspends to fetch labeled role entries from Announcements, unfiltered here.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Labeled

internal suspend fun loadLabeledRoles(
    announcements: Announcements,
): List<Labeled> = announcements.roles()
