/*
 * Adapts a per-item key function to a lookup by index.
 */
package net.zalledor.feature.messaging

// Maps a list index to the key of the item at that index.
class ThreadItemsKey<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * The index must be valid for items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
