package net.zalledor.shared.admin

import net.zalledor.shared.requests.Tone

/** The figures shown on a hospital's card. */
data class HospitalCardView(
    val id: String,
    val name: String,
    val people: String,
    val rosters: String,
    val gaps: String,
    val gapsTone: Tone,
    val waiting: String?,
)
