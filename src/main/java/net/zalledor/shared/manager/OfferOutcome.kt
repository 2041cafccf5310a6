/*
 * Pairs an Answer with a waiting flag as one immutable value.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.requests.Answer

data class OfferOutcome(val answer: Answer, val waiting: Boolean)
