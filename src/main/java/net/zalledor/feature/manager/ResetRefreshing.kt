/*
 * Sets the shared refreshing state to false, ending the refresh indicator.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState

/** Turns the refresh indicator off. */
internal fun resetRefreshing(refreshing: MutableState<Boolean>) {
    refreshing.value = false
}
