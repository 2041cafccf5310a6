/*
 * Builds the chat screen's bottom sheets and an avatar. PinnedListSheet shows the pins as tappable
 * cards in a scrolling sheet. A tap closes the sheet and then hands the chosen pin to onJump.
 * Avatar draws PersonAvatar and adds a remote photo on top only when a URL is given. DesignSheet
 * puts DesignSheetContent in a sheet and reports a dismissal through the same onPick callback,
 * passing null.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.Pin
import net.zalledor.shared.messaging.pinWords
import net.zalledor.shared.messaging.pinnedByLine

/**
 * Shows one card per pin, in the order of the pins list. An empty list leaves just the title and
 * spacer.
 */
@Composable
internal fun PinnedListSheet(
    m: Messaging,
    pins: List<Pin>,
    onJump: (Pin) -> Unit,
    onDismiss: () -> Unit,
) {
    NSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s8),
        ) {
            Text(
                m.line(K.chatPinnedListTitle),
                style = TypeScale.heading,
                color = Ink.primary,
            )
            Spacer(Modifier.size(T.s3))
            for (pin in pins) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = T.s2)
                        .clip(RoundedCornerShape(T.rSm))
                        .background(androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant)
                        .clickable {
                            // Dismissal runs before onJump, so the sheet is already closing when
                            // the caller moves to the pinned message.
                            onDismiss()
                            onJump(pin)
                        }
                        .padding(horizontal = T.s4, vertical = T.s3),
                ) {
                    // The pinner line is capped at one line and the message words at three, so a
                    // long pin can't stretch its card.
                    Text(
                        m.pinnedByLine(pin),
                        style = TypeScale.caption,
                        color = Ink.accent,
                        maxLines = 1,
                    )
                    Text(
                        m.pinWords(pin),
                        style = TypeScale.body,
                        color = Ink.primary,
                        maxLines = 3,
                    )
                }
            }
        }
    }
}

/**
 * With a null or empty photoUrl the content lambda draws nothing, and only PersonAvatar's own
 * drawing from gender and size remains.
 */
@Composable
fun Avatar(m: Messaging, photoUrl: String?, name: String, size: androidx.compose.ui.unit.Dp, gender: String? = null) {
    PersonAvatar(gender, size) {
        if (!photoUrl.isNullOrEmpty()) RemotePhoto(m, photoUrl, size)
    }
}

@Composable
fun DesignSheet(
    m: Messaging,
    current: ChatDesign,
    onPick: (ChatDesign?) -> Unit,
) {
    // Closing the sheet without a choice calls onPick(null), so a null from onPick means the sheet
    // was dismissed, not that a design was picked.
    NSheet(onDismiss = { onPick(null) }) { designSheetContent(m, current, onPick) }
}
