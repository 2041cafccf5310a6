/*
 * Fetch behind attemptOnDuty, decoding the raw reply into OnDuty.
 */
package net.zalledor.shared.home

import net.zalledor.shared.api.ApiClient

/** Who is on duty in [dept]; the department goes into the path. */
suspend fun fetchOnDuty(api: ApiClient, dept: String): OnDuty {
    // For example, dept "icu" requests /departments/icu/on-duty.
    val raw = api.get("/departments/$dept/on-duty")
    return homeJson.decodeFromJsonElement(OnDuty.serializer(), raw)
}
