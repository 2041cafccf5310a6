/*
 * Persists the chosen locale code and toasts any message the save returns; a null result shows
 * nothing.
 */
package net.zalledor.feature.profile

import net.zalledor.design.Toaster
import net.zalledor.shared.profile.Profile

/** Saves the chosen language, then shows the returned message, if any. */
internal suspend fun saveLocaleAndToast(profile: Profile, code: String, toast: Toaster) {
    profile.saveLocale(code)?.let { toast.show(it) }
}
