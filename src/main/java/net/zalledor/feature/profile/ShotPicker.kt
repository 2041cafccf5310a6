/*
 * Bridges the photo picker to a tray the caller holds, read through shots and written through
 * onTray.
 */
package net.zalledor.feature.profile

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.StagedShot
import net.zalledor.shared.profile.Support

/**
 * Brings chosen photos onto the tray. The picked images are staged off the
 * main thread, [Support.admit] decides the new tray against the current one,
 * and any note it gives is shown as a toast.
 */
internal suspend fun admitPickedShots(
    support: Support,
    shots: () -> List<StagedShot>,
    onTray: (List<StagedShot>) -> Unit,
    uris: List<Uri>,
    context: Context,
    toaster: Toaster,
) {
    // Picks for which staged gives null are dropped, so three picks with one null leave two shots.
    val staged = withContext(Dispatchers.IO) {
        uris.mapNotNull { staged(context, it) }
    }
    // The tray is read only now, after staging, and the admitted result replaces it whole.
    val admission = support.admit(shots(), staged)
    onTray(admission.tray)
    admission.note?.let { toaster.show(it) }
}
