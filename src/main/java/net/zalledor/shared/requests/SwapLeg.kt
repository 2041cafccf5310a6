/*
 * Holds one leg of a swap: a code, a date string and an optional time.
 */
package net.zalledor.shared.requests

data class SwapLeg(
    val code: String,
    val date: String,
    val time: String?,
)
