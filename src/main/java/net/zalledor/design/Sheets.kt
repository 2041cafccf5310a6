/*
 * The two overlays the screens raise: NSheet, a Material modal bottom sheet on the theme surface
 * whose content is capped in height, and ConfirmDialog, a Material alert that asks before an act.
 * Both leave their own visibility to the caller, which composes them while they should show and
 * drops them on dismiss.
 */
package net.zalledor.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A modal bottom sheet. [onDismiss] runs on a swipe down, a tap on the scrim or back; the content
 * is a column at most [maxHeight] tall (nine tenths of the screen unless given;
 * [Dp.Unspecified] lifts the cap). The content pads itself.
 */
@Composable
fun NSheet(
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    maxHeight: Dp = (LocalConfiguration.current.screenHeightDp * 0.9f).dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = T.rSheet, topEnd = T.rSheet),
        containerColor = MaterialTheme.colorScheme.surface,
        scrimColor = T.scrim,
    ) {
        Column(Modifier.fillMaxWidth().heightIn(max = maxHeight), content = content)
    }
}

/**
 * Asks before an act: [title], an optional [body], a confirm and a cancel button. Confirming runs
 * [onConfirm] while the caller's state is still as it was, then dismisses; a [destructive] act
 * confirms in the error colour.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String?,
    confirmLabel: String,
    cancelLabel: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = TypeScale.heading) },
        text = body?.let { { Text(it, style = TypeScale.body, color = Ink.secondary) } },
        confirmButton = {
            Button(
                onClick = { onConfirm(); onDismiss() },
                colors = if (destructive) ButtonDefaults.buttonColors(containerColor = Ink.bad) else ButtonDefaults.buttonColors(),
            ) { Text(confirmLabel, style = TypeScale.label) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelLabel, style = TypeScale.label) } },
    )
}
