/*
 * Holds start, range and state strings for one period plus a published flag.
 */
package net.zalledor.shared.manager

data class PeriodRow(val start: String, val range: String, val state: String, val published: Boolean)
