/*
 * Holds five non-null strings; generated data class equality compares all five.
 */
package net.zalledor.shared.admin

data class FaultRow(
    val fingerprint: String,
    val type: String,
    val message: String,
    val counts: String,
    val first: String,
)
