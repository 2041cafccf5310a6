/*
 * Resolves text, status and line colours from composition locals, picking the dark or light token
 * each time a property is read.
 */
package net.zalledor.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text and status colours that follow [LocalDark], so components pick the right
 * variant without checking the mode themselves.
 */
object Ink {
    /**
     * Evaluated on every access, so each getter reflects LocalDark at its own call site.
     */
    val dark: Boolean @Composable get() = LocalDark.current

    val primary: Color @Composable get() = if (dark) T.inkOnDark else T.ink
    val secondary: Color @Composable get() = if (dark) T.inkOnDark2 else T.ink2
    val quiet: Color @Composable get() = if (dark) T.inkOnDark3 else T.ink3

    /**
     * LocalZalledorLook is checked before dark mode, so that look uses the same accent in both
     * modes.
     */
    val accent: Color @Composable get() = when {
        LocalZalledorLook.current -> T.accentZalledor
        dark -> T.accentDark
        else -> T.accent
    }
    val warn: Color @Composable get() = if (dark) T.warnDark else T.warn
    val bad: Color @Composable get() = if (dark) T.badDark else T.bad
    val good: Color @Composable get() = if (dark) T.goodDark else T.good

    val line: Color @Composable get() = if (dark) T.lineDark else T.line

    // Names the screens read for the same roles.
    val muted: Color @Composable get() = secondary
    val tertiary: Color @Composable get() = quiet
    val input: Color @Composable get() = quiet // placeholder in an unfilled field or chip
    val ghost: Color @Composable get() = if (dark) T.lineStrongDark else T.lineStrong // trailing chevrons
    val danger: Color @Composable get() = bad
    val content: Color @Composable get() = primary
    val canvas: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant // sunken fill
    @get:JvmName("getMutedAlias") val Muted: Color @Composable get() = muted
    @get:JvmName("getQuietAlias") val Quiet: Color @Composable get() = quiet
    val Micro: Color @Composable get() = quiet // small print under a field
    @get:JvmName("getBadAlias") val Bad: Color @Composable get() = bad
}
