/*
 * Pairs a rule name with a Fix value; data class equality compares both fields.
 */
package net.zalledor.shared.manager

data class ClashRule(val name: String, val fix: Fix?)
