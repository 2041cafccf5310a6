package net.zalledor.shared.manager

/** A duty nurse as the manager shapes them. */
data class NurseRuleRow(val id: String, val name: String, val hint: String?, val cap: Int, val week: List<WeekDay>)
