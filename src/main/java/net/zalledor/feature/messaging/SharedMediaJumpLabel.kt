/*
 * Row content held as an object: inside a RowScope it shows one caption-styled Text with the
 * localized line for K.mediaJumpToMessage from messaging.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging

private class SharedMediaJumpLabel(
    private val messaging: Messaging,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope): Unit = Text(
        text = messaging.line(K.mediaJumpToMessage),
        style = TypeScale.caption,
    )
}
