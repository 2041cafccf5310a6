/*
 * Internal fetch behind attemptNextShift; the raw element goes straight into the NextShiftAnswer
 * decoder.
 */
package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient

/** Fetches and decodes the current employee's next shift. */
internal suspend fun fetchNextShift(api: ApiClient): NextShiftAnswer {
    val raw = api.get("/employees/me/next-shift")
    return homeJson.decodeFromJsonElement(NextShiftAnswer.serializer(), raw)
}
