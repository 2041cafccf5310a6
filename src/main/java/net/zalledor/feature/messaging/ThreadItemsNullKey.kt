/*
 * A content-type function that gives null for every item.
 */
package net.zalledor.feature.messaging

// Default content type for list items: none.
object ThreadItemsNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
