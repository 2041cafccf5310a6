/*
 * Resolves text, status and line colours from composition locals, picking the dark or light token
 * each time a property is read.
 */
package net.zalledor.design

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

    val primary: Color @Composable get() = if (dark) T.InkOnDark else T.Ink
    val secondary: Color @Composable get() = if (dark) T.InkOnDark2 else T.Ink2
    val quiet: Color @Composable get() = if (dark) T.InkOnDark3 else T.Ink3

    /**
     * LocalZalledorLook is checked before dark mode, so that look uses the same accent in both
     * modes.
     */
    val accent: Color @Composable get() = when {
        LocalZalledorLook.current -> T.AccentZalledor
        dark -> T.AccentDark
        else -> T.Accent
    }
    val warn: Color @Composable get() = if (dark) T.WarnDark else T.Warn
    val bad: Color @Composable get() = if (dark) T.BadDark else T.Bad
    val good: Color @Composable get() = if (dark) T.GoodDark else T.Good

    val line: Color @Composable get() = if (dark) T.LineDark else T.Line
}
