/*
 * Holds one gap line as four read-only strings, compared by value.
 */
package net.zalledor.shared.manager

data class GapLine(
    val code: String,
    val date: String,
    val time: String,
    val shortBy: String,
)
