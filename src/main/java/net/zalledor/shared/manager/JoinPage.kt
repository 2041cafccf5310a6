package net.zalledor.shared.manager

/** One page of the join list and whether another follows it. */
data class JoinPage(val rows: List<JoinRow>, val hasNext: Boolean)
