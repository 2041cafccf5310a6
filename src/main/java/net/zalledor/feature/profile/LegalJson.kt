/*
 * Loads the legal JSON asset for the current language as text; any failure, from choosing the name
 * to reading, becomes null.
 */
package net.zalledor.feature.profile

import android.content.Context
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Legal

/**
 * Reads the bundled legal document for the current language. Null when it
 * cannot be read.
 */
internal suspend fun loadLegalJson(
    context: Context,
    strings: Strings,
): String? = runCatching {
    val assets = context.assets
    val name = Legal.fileFor(strings.lang)
    // Read whole and decoded as UTF-8; use closes the stream even when reading throws.
    assets.open("legal/$name.json").use { it.readBytes().decodeToString() }
}.getOrNull()
