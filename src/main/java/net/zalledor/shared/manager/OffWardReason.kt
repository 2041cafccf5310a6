/*
 * Pairs a code string with a label string; equality compares both fields.
 */
package net.zalledor.shared.manager

data class OffWardReason(val code: String, val label: String)
