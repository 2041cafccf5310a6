/*
 * Moves one export into memory and opens the save picker. Success leaves the bytes in shared state
 * and does not bump generation. Failure reports the error and triggers a list re-read.
 */
package net.zalledor.feature.profile

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import net.zalledor.design.Toaster
import net.zalledor.shared.profile.ExportRow
import net.zalledor.shared.profile.Preferences

/**
 * Downloads a finished export: fetches the bytes into memory, then hands them to the system
 * "Save to…" picker via [saver]. On failure the user is told and the export list is read again.
 * `finally` clears [downloading] whatever the outcome.
 */
internal suspend fun downloadExport(
    preferences: Preferences,
    row: ExportRow,
    saver: ManagedActivityResultLauncher<String, Uri?>,
    toast: Toaster,
    bytes: MutableState<ByteArray?>,
    generation: MutableIntState,
    downloading: MutableState<String?>,
) {
    try {
        val data = preferences.download(row.id)
        bytes.value = data // The bytes stay in memory until the user picks where to save.
        saver.launch("zalledor-my-data.zip") // The system "Save to…" picker.
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable catch. Without this, a cancelled coroutine
        // would be shown to the user as a failed download and would not stop.
        throw e
    } catch (e: Throwable) {
        toast.show(preferences.downloadFailed(e))
        // Re-read the export list so a failed row does not stay on screen unchanged.
        generation.intValue = generation.intValue + 1
    } finally {
        // Runs on success, failure and cancellation alike, so the in-progress marker never stays
        // set.
        downloading.value = null
    }
}
