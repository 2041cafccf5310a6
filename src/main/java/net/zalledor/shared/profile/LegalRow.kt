package net.zalledor.shared.profile

/** One row pairing a term with its meaning. */
data class LegalRow(val term: List<LegalSpan>, val meaning: List<LegalSpan>)
