package net.zalledor.shared.manager

/**
 * The poller's stamp key and its poll cadence in seconds.
 */
data class Stamp(val key: String, val pollSeconds: Int)
