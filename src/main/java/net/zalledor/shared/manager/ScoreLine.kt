package net.zalledor.shared.manager

/** One labelled, toned scoring line. */
data class ScoreLine(val label: String, val value: String, val tone: Tint)
