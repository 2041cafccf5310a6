/*
 * Bundles a list of OptHospital values and a list of OptJob values in one read-only value.
 */
package net.zalledor.shared.admin

data class AdminOptions(
    val hospitals: List<OptHospital>,
    val jobs: List<OptJob>,
)
