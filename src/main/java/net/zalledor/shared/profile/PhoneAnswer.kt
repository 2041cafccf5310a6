/*
 * Holds an ok flag, a nullable toast, and two error strings that default to null.
 */
package net.zalledor.shared.profile

data class PhoneAnswer(val ok: Boolean, val toast: String?, val phoneError: String? = null, val error: String? = null)
