/*
 * Looks up people in the given ward that match the query state's value when called, through
 * Announcements.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Labeled

internal suspend fun loadPeople(
    announcements: Announcements,
    ward: String,
    query: MutableState<String>,
): List<Labeled> = announcements.people(ward, query.value)
