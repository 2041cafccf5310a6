package net.zalledor.shared.manager

/** One line of a leave's impact, with the tint that says how it reads. */
data class ImpactFact(val text: String, val tint: Tint)
