package net.zalledor.shared.manager

/** A ranked nurse. */
data class RankRow(val employeeId: String, val name: String, val canLead: Boolean, val official: Boolean)
