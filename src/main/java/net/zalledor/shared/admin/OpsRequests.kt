/*
 * Request summary where pending is never null, while the other four fields may be.
 */
package net.zalledor.shared.admin

data class OpsRequests(
    val pending: String,
    val oldest: String?,
    val average: String?,
    val averageWhy: String?,
    val window: String?,
)
