/*
 * Wraps Coverage.photoAddress as a one-argument function bound to a receiver.
 */
package net.zalledor.feature.manager

import kotlin.jvm.internal.FunctionReferenceImpl
import net.zalledor.shared.manager.Coverage

internal class PhotoAddressRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Coverage::class.java, "photoAddress", "photoAddress(Ljava/lang/String;)Ljava/lang/String;", 0),
    Function1<String, String?> {
    /**
     * A receiver that is not a Coverage makes this cast throw.
     */
    override fun invoke(p1: String): String? = (receiver as Coverage).photoAddress(p1)
}
