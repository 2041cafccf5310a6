/*
 * gives every chip index the same null content type.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.DayChip

/** every date chip shares the same (null) content type. */
internal class DayFirstItemType(
	private val items: List<DayChip>,
) : (Int) -> Any? {
	/**
	 * indexing items still throws for an out-of-range i.
	 */
	override fun invoke(i: Int): Any? { items[i]; return null }
}
