/*
 * Renders one review card's content into the caller's column. A header row holds the star display
 * and the date. Below it come the optional reviewer, title and body, then the meta line, then any
 * existing reply in a tinted panel. The card ends with either a reply button or a stars-only note.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
internal fun ColumnScope.ReviewCardContent(card: ReviewCard, onClick: () -> Unit, strings: Strings) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Stars(card.rating, card.stars)
        Spacer(Modifier.width(T.S3))
        // The weight-1 box takes the row's remaining width, so the date sits flush at the end edge
        // whatever the star width is.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { LtrText(card.date, TypeScale.caption, Ink.secondary) }
    }
    // Each optional field adds its spacer only when the field is non-null, so missing fields leave
    // no stray gaps.
    card.reviewer?.let { Spacer(Modifier.height(T.S2)); Text(it, style = TypeScale.label, color = Ink.primary) }
    card.title?.let { Spacer(Modifier.height(T.S2)); Text(it, style = TypeScale.body.copy(fontWeight = FontWeight.SemiBold), color = Ink.primary) }
    card.body?.let { Spacer(Modifier.height(T.S1)); Text(it, style = TypeScale.body, color = Ink.primary) }
    // An empty meta string skips both the spacer and the caption.
    if (card.meta.isNotEmpty()) {
        Spacer(Modifier.height(T.S3)); Text(card.meta, style = TypeScale.caption, color = Ink.secondary)
    }
    card.reply?.let {
        Spacer(Modifier.height(T.S3))
        // The clip comes before the background so that the fill follows the rounded corners.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(T.RSm)).background(MaterialTheme.colorScheme.surfaceVariant).padding(T.S4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(strings.get(K.strYourReply), style = TypeScale.eyebrow, color = Ink.quiet)
            Spacer(Modifier.height(T.S1))
            Text(it, style = TypeScale.body, color = Ink.primary)
            // The pending note appears only inside the reply panel, so a pending flag with no
            // reply text shows nothing.
            if (card.pending) { Spacer(Modifier.height(T.S2)); Text(strings.get(K.strReplyPending), style = TypeScale.caption, color = Ink.secondary) }
        }
    }
    // Exactly one branch always renders: the button, which calls onClick, when replies are
    // allowed, and the stars-only caption otherwise.
    if (card.canReply) TextButton(onClick) { Text(card.replyLabel, style = TypeScale.label) }
    else { Spacer(Modifier.height(T.S2)); Text(strings.get(K.strStarsOnly), style = TypeScale.caption, color = Ink.secondary) }
}
