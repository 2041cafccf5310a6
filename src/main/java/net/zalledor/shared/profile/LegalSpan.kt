package net.zalledor.shared.profile

/** A stretch of inline text: plain, bold, a link, or an email address. */
data class LegalSpan(
    val text: String,
    val bold: Boolean = false,
    val link: String? = null,
    val email: Boolean = false,
)
