/*
 * Immutable data holder pairing a name with an optional expiry string and a soon flag.
 */
package net.zalledor.shared.manager

data class CertView(
    val name: String,
    val expires: String?,
    val soon: Boolean,
)
