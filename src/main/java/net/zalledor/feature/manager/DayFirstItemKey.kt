/*
 * adapts a consumer key function of index and chip into the index-only key lambda a lazy list
 * expects.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.DayChip

/** key of item i, taken from the consumer's key function for that index and chip. */
internal class DayFirstItemKey(
	private val key: (Int, DayChip) -> Any,
	private val items: List<DayChip>,
) : (Int) -> Any {
	override fun invoke(i: Int): Any = key(i, items[i])
}
