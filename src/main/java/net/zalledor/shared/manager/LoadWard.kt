/*
 * Checks permission before requesting departments and maps any failure to null.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/**
 * The ward's departments (first page of 50). `null` when the principal may not view departments
 * or the request fails.
 */
internal suspend fun loadWard(review: Review): List<JsonObject>? {
    val principal = review.session.current.principal
    if (principal == null || !principal.can("department.view")) return null
    return try {
        listRows(review.api.get("/departments", mapOf("page_size" to "50")))
    } catch (_: Throwable) {
        // Any thrown error, whether network or parsing, yields null just like a missing
        // permission.
        null
    }
}
