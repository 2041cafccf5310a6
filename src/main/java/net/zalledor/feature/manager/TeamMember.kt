/*
 * One member of a team as a team row shows them: the name, the share of full time in percent, and
 * whether the member is suspended.
 */
package net.zalledor.feature.manager

data class TeamMember(val name: String, val percent: Int, val suspended: Boolean)
