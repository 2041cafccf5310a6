/*
 * A second item mapper that ignores its argument and always returns null.
 */
package net.zalledor.feature.messaging

private object SecondGridNullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
