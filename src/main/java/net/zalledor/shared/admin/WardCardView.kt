/*
 * Immutable value for a ward card: its strings, a noHead flag, a Tone for gaps, and nullable
 * waiting and link fields.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.requests.Tone

data class WardCardView(
    val name: String,
    val people: String,
    val noHead: Boolean,
    val now: String,
    val next: String,
    val gaps: String,
    val gapsTone: Tone,
    val waiting: String?,
    val link: String?,
)
