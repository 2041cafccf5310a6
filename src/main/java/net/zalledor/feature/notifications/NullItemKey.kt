/*
 * A single shared function that ignores its argument and always returns null.
 */
package net.zalledor.feature.notifications

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
