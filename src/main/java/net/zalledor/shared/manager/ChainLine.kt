/*
 * Immutable line of text with an offer identifier that may be null.
 */
package net.zalledor.shared.manager

data class ChainLine(val text: String, val offerId: String?)
