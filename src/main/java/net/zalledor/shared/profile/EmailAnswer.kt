package net.zalledor.shared.profile

/** An e-mail answer: either ok, or a field error, or a general error. */
data class EmailAnswer(val ok: Boolean, val fieldError: String? = null, val error: String? = null)
