/*
 * Immutable value pairing a label with a route that may be null.
 */
package net.zalledor.shared.manager

data class Fix(val label: String, val route: String?)
