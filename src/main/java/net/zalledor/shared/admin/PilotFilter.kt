/*
 * Filter selection holding a preset, optional from and to strings, a hospital and a ward.
 */
package net.zalledor.shared.admin

data class PilotFilter(
    val preset: String,
    val from: String?,
    val to: String?,
    val hospital: String,
    val ward: String,
)
