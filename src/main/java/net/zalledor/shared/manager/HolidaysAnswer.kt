/*
 * The outcome of a change to the ward's public holidays: the new list when it was saved, the
 * refusal shown in the sheet, and the toast.
 */
package net.zalledor.shared.manager

/** A holidays change: the saved [dates] (null when nothing changed), an [error] and a [toast]. */
data class HolidaysAnswer(val dates: List<String>?, val error: String?, val toast: String?)
