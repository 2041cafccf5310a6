/*
 * Holds one gap as a read-only value record; iso and shiftId are visible only inside this module.
 */
package net.zalledor.shared.manager

data class Gap(
    val key: String,
    val date: String,
    val code: String?,
    val sentence: String,
    val chain: List<ChainLine>,
    val nobody: Boolean,
    val closest: String?,
    internal val iso: String,
    internal val shiftId: String,
)
