/*
 * Because the interface is sealed, a when expression can branch exhaustively on Loading, Ready and
 * Failed.
 */
package net.zalledor.feature.requests

// State of an asynchronous load: in progress, finished with a value, or failed.
sealed interface Load<out T> {
    /**
     * Typed as Load<Nothing>, which the out variance lets stand in for any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val text: String, val forbidden: Boolean, val gone: Boolean, val ref: String? = null) : Load<Nothing>
}
