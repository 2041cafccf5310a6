/*
 * Reads the asset at the path a licensed entry carries, giving each entry its own licence text.
 */
package net.zalledor.feature.profile

import android.content.Context
import net.zalledor.shared.profile.Licensed

/**
 * One licence's text, read from the bundled asset the component names. Null
 * when it cannot be read.
 */
internal suspend fun loadLicenceText(
    context: Context,
    licensed: Licensed,
): String? {
    return runCatching {
        // A missing file makes open throw, which becomes null.
        context.assets.open(licensed.file).use { it.readBytes().decodeToString() }
    }.getOrNull()
}
