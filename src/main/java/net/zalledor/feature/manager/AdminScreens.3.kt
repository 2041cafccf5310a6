/*
 * Builds admin-area screens: a tappable card row that works as a navigation link, and the admin
 * centre tab page. AdminCenterScreen puts a sign-out action in the TabPage header and passes its
 * Ops, Strings and open callback down to AdminCenterContent.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** An NCard that navigates to a drill-in screen, with a trailing chevron. */
@Composable
fun LinkRow(icon: ImageVector, title: String, line: String? = null, onClick: () -> Unit) {
    NCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description leaves the icon decorative, so the title text carries
            // the meaning.
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = net.zalledor.design.Ink.quiet)
            Spacer(Modifier.width(T.s3))
            // Weight 1f gives the text column all remaining width, which pushes the chevron to the
            // trailing edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = TypeScale.label, color = net.zalledor.design.Ink.primary)
                // The optional line appears in the warning colour only when non-null; null leaves
                // no empty gap.
                line?.let { Text(it, style = TypeScale.caption, color = net.zalledor.design.Ink.warn) }
            }
            Icon(net.zalledor.design.NIcons.next, null, Modifier.size(17.dp), tint = net.zalledor.design.Ink.line)
        }
    }
}

// ─── Admin Centre ──────

/** Admin centre tab page with a sign-out action. */
@Composable
fun AdminCenterScreen(o: Ops, s: Strings, signOut: () -> Unit, open: (String) -> Unit) {
    // The content lambda forwards the selected tab to AdminCenterContent and ignores the second
    // argument.
    TabPage(
        title = s.get(K.opsCenterTitle),
        subtitle = null,
        s = s,
        trailing = { SignOutAction(s, signOut) },
    ) { tab, _ -> AdminCenterContent(s, o, open, tab) }
}
