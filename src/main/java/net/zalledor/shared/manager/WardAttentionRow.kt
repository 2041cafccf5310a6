/*
 * Immutable row pairing a Status level and its icon with a headline, an optional period and a list
 * of WardNumber values.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.requests.Status

data class WardAttentionRow(
    val id: String, val name: String, val level: Status, val levelIcon: String,
    val headline: String, val period: String?, val numbers: List<WardNumber>,
)
