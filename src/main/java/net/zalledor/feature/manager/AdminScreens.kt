/*
 * Shared manager-screen pieces: an app-bar sign-out action guarded by a confirm dialog, a section
 * title row with an optional trailing slot, and a card that reports a failed section load. Each
 * takes its labels from the passed Strings by key, and callers supply the actions to run.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** App-bar sign-out action: an icon that opens a confirm dialog before signing out. */
@Composable
fun SignOutAction(s: Strings, signOut: () -> Unit) {
    // Dialog visibility is remembered local state, so it survives recomposition, starts hidden,
    // and resets when this action leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    BarIcon(
        icon = NIcons.signOut,
        contentDescription = s.get(K.signOut),
        onClick = { showDialog = true },
    )
    if (showDialog) {
        // Only cancel resets showDialog; confirm hands straight to signOut and leaves the flag as
        // it is.
        ConfirmDialog(
            title = s.get(K.signOutConfirmTitle),
            body = s.get(K.signOutConfirmBody),
            confirmLabel = s.get(K.signOut),
            cancelLabel = s.get(K.cancel),
            destructive = true,
            onConfirm = signOut,
            onDismiss = { showDialog = false },
        )
    }
}

/** A section eyebrow title. An optional trailing slot shares the row. */
@Composable
fun OpsTitle(
    text: String,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = T.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all width the trailing slot does not use, pushing that slot to
        // the row's end; with no trailing slot the text fills the row.
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = TypeScale.eyebrow,
            color = Ink.quiet,
        )
        trailing?.invoke()
    }
}

/** A section load failure: the message with a retry button, or the forbidden title
 *  without a retry when access is forbidden. */
@Composable
fun BlockFailure(
    f: Load.Failed,
    s: Strings,
    retry: () -> Unit,
) {
    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no content description; the lock or warn choice
            // follows f.forbidden, like the text and retry button below.
            Icon(
                imageVector = if (f.forbidden) NIcons.lock else NIcons.warn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Ink.quiet,
            )
            Spacer(Modifier.width(T.s3))
            Text(
                if (f.forbidden) s.get(K.forbiddenTitle) else f.text,
                modifier = Modifier.weight(1f),
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            // Retry shows only for non-forbidden failures; a forbidden load shows the fixed
            // forbidden title and never f.text.
            if (!f.forbidden) {
                TextButton(onClick = retry) { Text(s.get(K.retry), style = TypeScale.label) }
            }
        }
    }
}
