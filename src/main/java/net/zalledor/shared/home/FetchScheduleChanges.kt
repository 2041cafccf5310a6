/*
 * Internal fetch used by attemptScheduleChanges; the raw reply goes straight to the decoder.
 */
package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient

/** Fetches and decodes the current employee's schedule changes. */
internal suspend fun fetchScheduleChanges(api: ApiClient): ScheduleChanges {
    val raw = api.get("/employees/me/schedule-changes")
    // Mismatches throw here.
    return homeJson.decodeFromJsonElement(ScheduleChanges.serializer(), raw)
}
