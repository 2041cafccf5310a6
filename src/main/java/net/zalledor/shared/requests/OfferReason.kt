/*
 * One entry of OfferView.reasons: display text plus a warning flag.
 */
package net.zalledor.shared.requests

data class OfferReason(val text: String, val warning: Boolean)
