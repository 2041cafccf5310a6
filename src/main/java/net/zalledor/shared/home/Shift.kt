/*
 * One shift as the home endpoints send it; every field has a default, so a partial shift still
 * decodes.
 */
package net.zalledor.shared.home

import kotlinx.serialization.Serializable

@Serializable
data class Shift(
    val code: String = "",
    val date: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val isOvernight: Boolean = false,
)
