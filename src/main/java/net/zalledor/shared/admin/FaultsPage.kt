package net.zalledor.shared.admin

/** A page of fault groups and whether another follows it. */
data class FaultsPage(val rows: List<FaultRow>, val hasNext: Boolean)
