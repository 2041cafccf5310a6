/*
 * One ladder entry: a key, its display label and its integer position.
 */
package net.zalledor.shared.manager

data class LadderRow(val key: String, val label: String, val position: Int)
