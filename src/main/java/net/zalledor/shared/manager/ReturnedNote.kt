package net.zalledor.shared.manager

/** A note sent back with a returned item: who sent it, if known, and why. */
data class ReturnedNote(val by: String?, val reason: String)
