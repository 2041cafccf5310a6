/*
 * Leader names together with the rank rows shown alongside them.
 */
package net.zalledor.shared.manager

data class LeadsView(val leaders: List<String>, val rows: List<RankRow>)
