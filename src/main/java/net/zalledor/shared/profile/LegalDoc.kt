package net.zalledor.shared.profile

/** One legal document. */
data class LegalDoc(
    val title: String,
    val updated: String,
    val lead: List<LegalSpan>,
    val sections: List<LegalSection>,
    val binding: String,
    val email: String,
)
