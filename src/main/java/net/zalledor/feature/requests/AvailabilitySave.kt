/*
 * Sends a snapshot of the picks to Availability.save, then clears the saving flag, toasts any
 * message and, on success, resets the picks and bumps generation.
 */
package net.zalledor.feature.requests

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.zalledor.design.Toaster
import net.zalledor.shared.requests.Availability

/**
 * Saves the picked availability and reports its answer. `saving` clears
 * whatever the outcome; only a successful save clears the picks and reloads.
 */
suspend fun saveAvailability(
    availability: Availability,
    picked: SnapshotStateMap<String, Int>,
    toaster: Toaster,
    saving: MutableState<Boolean>,
    generation: MutableIntState,
) {
    // toMap copies the state map, so the save works on the picks as they stood at this call.
    val answer = availability.save(picked.toMap())
    saving.value = false
    answer.toast?.let(toaster::show)
    if (answer.ok) {
        picked.clear()
        // Changing generation is the reload signal; only the change matters, not the value.
        generation.value++
    }
}
