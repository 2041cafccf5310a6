/*
 * Key function that ignores its item and always returns null.
 */
package net.zalledor.feature.manager

internal object AuditItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
