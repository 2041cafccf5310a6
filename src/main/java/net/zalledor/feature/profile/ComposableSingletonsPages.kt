/*
 * Holds two shared composables: one draws a fixed support contact line left-to-right in label
 * style and primary ink, and the other wraps it so users can select and copy it.
 */
package net.zalledor.feature.profile

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.TypeScale

internal object ComposableSingletonsPages {
    internal val `lambda$1473905450`: @Composable () -> Unit = { ->
        LtrText(
            "support@mail.example",
            TypeScale.label,
            Ink.primary,
        )
    }
    /**
     * Passes the value above itself as the content.
     */
    internal val `lambda$-488418297`: @Composable () -> Unit = { ->
        SelectionContainer(
            content = `lambda$1473905450`,
        )
    }
}
