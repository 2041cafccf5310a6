package net.zalledor.shared.schedule

/** One laid-out item: an optional shift [code], its [texts] and its [width]. */
data class Item(val code: String?, val texts: List<String>, val width: Float)
