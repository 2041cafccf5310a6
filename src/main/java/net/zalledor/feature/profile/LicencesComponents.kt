/*
 * Parses the bundled component list for the android platform; any open, read or parse failure
 * returns null rather than an empty list.
 */
package net.zalledor.feature.profile

import android.content.Context
import net.zalledor.shared.profile.Licences
import net.zalledor.shared.profile.Licensed

/**
 * Reads the licensed components listed in the bundled licences/components.json
 * for android. Null when the file cannot be read or parsed.
 */
internal suspend fun loadComponents(context: Context): List<Licensed>? {
    return runCatching {
        // Parsing runs inside use, so the stream closes even if parsing throws.
        context.assets.open("licences/components.json").use { stream ->
            Licences.parse(stream.readBytes().decodeToString(), "android")
        }
    }.getOrNull()
}
