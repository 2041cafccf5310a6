package net.zalledor.shared.profile

/** One section: its heading and the blocks under it. */
data class LegalSection(val heading: String, val blocks: List<LegalBlock>)
