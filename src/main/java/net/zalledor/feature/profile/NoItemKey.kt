/*
 * A stateless singleton, so every use shares one instance, and it ignores its argument.
 */
package net.zalledor.feature.profile

/** Default row key: no key for any item. */
internal object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
