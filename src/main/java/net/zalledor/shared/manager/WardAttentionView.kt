/*
 * Immutable snapshot pairing an asOf string with an ordered list of WardAttentionRow entries.
 */
package net.zalledor.shared.manager

data class WardAttentionView(val asOf: String, val rows: List<WardAttentionRow>)
