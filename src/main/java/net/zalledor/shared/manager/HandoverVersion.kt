package net.zalledor.shared.manager

/** One past handover variant: its author, time stamp and text. */
data class HandoverVersion(val author: String, val stamp: String?, val body: String)
