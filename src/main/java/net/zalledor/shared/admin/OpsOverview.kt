/*
 * Groups the alerts, the two figure lists and the request summary into one value.
 */
package net.zalledor.shared.admin

data class OpsOverview(
    val alerts: List<OpsAlert>,
    val figures: List<OpsFigure>,
    val accounts: List<OpsFigure>,
    val requests: OpsRequests,
)
