/*
 * Sealed, so a when over Load covers all three cases; Loading and Failed use Nothing to fit any
 * Load<T>.
 */
package net.zalledor.feature.messaging

/** Result of loading a value: in progress, ready, or failed (optionally forbidden, with a reference). */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val text: String, val forbidden: Boolean, val ref: String? = null) : Load<Nothing>
}
