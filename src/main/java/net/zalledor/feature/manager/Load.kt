/*
 * A screen's load has three states: still loading, ready with a value, or failed with text, a
 * forbidden flag and an optional reference.
 */
package net.zalledor.feature.manager

/** A screen's load state. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>

    data class Ready<T>(val value: T) : Load<T>

    /** [ref] is an optional reference, null when absent. */
    data class Failed(val text: String, val forbidden: Boolean, val ref: String? = null) : Load<Nothing>
}
