package net.zalledor.shared.admin

/** A caption line plus whether it reads neutral or as a warning. */
data class StatusLine(val text: String, val bad: Boolean)
