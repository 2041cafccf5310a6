/*
 * Holds one offer's display values immutably; its reasons list carries OfferReason entries.
 */
package net.zalledor.shared.requests

/**
 * Only nightOff defaults to null; every other field must be passed.
 */
data class OfferView(
    val code: String, val place: String, val day: String, val time: String?, val hours: String,
    val reasons: List<OfferReason>, val disclosure: String, val then: String?,
    val expires: String?, val closed: String?, val closedGood: Boolean,
    val nightOff: String? = null,
)
