/*
 * What a policy change would reach: whether it is retroactive, the affected-rosters line, the
 * server's note, and the earliest safe effective day (ISO, and as shown) when it is retroactive.
 */
package net.zalledor.shared.manager

data class ImpactView(
    val retroactive: Boolean,
    val line: String,
    val note: String,
    val safeFrom: String?,
    val safeText: String?,
)
