/*
 * A schedule screen's load has three states: still loading, ready with a value, or failed with
 * the text to show, whether access was refused, and an optional support reference.
 */
package net.zalledor.feature.schedule

/** Result of loading a value: in progress, ready, or failed (optionally forbidden, with a reference). */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val text: String, val forbidden: Boolean, val ref: String? = null) : Load<Nothing>
}
