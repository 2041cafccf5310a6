/*
 * Checks permission before requesting departments and maps any failure to null.
 */
package net.zalledor.shared.manager

import kotlin.coroutines.cancellation.CancellationException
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
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Any other thrown error, whether network or parsing, yields null just like a missing
        // permission.
        null
    }
}
