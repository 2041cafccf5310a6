/*
 * Holds a list of policy group views and an optional dept string.
 */
package net.zalledor.shared.manager

data class PoliciesView(val groups: List<PolicyGroupView>, val dept: String?)
