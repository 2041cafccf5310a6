/*
 * Holds preview display values immutably; facts reuse the schedule Field type.
 */
package net.zalledor.shared.requests

import kotlin.Pair
import net.zalledor.shared.schedule.Field

/**
 * Each warnings entry pairs a text with a Boolean flag.
 */
data class PreviewView(
    val head: String, val shifts: List<String>, val warnings: List<Pair<String, Boolean>>,
    val facts: List<Field>, val blocked: Boolean,
)
