package net.zalledor.shared.manager

/** One metric's value. */
data class FigureCell(val label: String, val value: String, val outside: Boolean)
