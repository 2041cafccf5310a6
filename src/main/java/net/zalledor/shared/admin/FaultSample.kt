/*
 * Pairs a facts string with a stack string in one read-only value.
 */
package net.zalledor.shared.admin

data class FaultSample(
    val facts: String,
    val stack: String,
)
