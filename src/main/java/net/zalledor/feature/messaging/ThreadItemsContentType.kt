/*
 * Adapts a per-item content-type function to a lookup by index into a fixed list.
 */
package net.zalledor.feature.messaging

// Maps a list index to the content type of the item at that index.
class ThreadItemsContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * The index must be within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
