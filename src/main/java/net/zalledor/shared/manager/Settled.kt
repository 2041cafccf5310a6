package net.zalledor.shared.manager

/** A settled action: the feedback toast, whether it succeeded, and the resulting view. */
data class Settled(val toast: String, val ok: Boolean, val view: CheckView?)
