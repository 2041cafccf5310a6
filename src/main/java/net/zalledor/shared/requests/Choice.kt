package net.zalledor.shared.requests

/**
 * A sheet option: a stable `id`, a display label and an optional second line.
 */
data class Choice(val id: String, val label: String, val sub: String?)
