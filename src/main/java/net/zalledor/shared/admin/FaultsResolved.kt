/*
 * How many reports a resolve marked resolved.
 */
package net.zalledor.shared.admin

data class FaultsResolved(val affected: Int)
