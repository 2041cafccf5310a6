/*
 * What a page shows when its load failed and something can be done about it: a title, a body that
 * says what happened, and one recovery action as a tonal button.
 */
package net.zalledor.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/** The one thing the person can do: its [label] and what a tap does. */
class RecoveryAction(val label: String, val onClick: () -> Unit)

@Composable
fun ErrorRecovery(title: String, body: String, action: RecoveryAction, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(T.s2)) {
        Text(title, style = TypeScale.heading, color = Ink.primary, textAlign = TextAlign.Start)
        Text(body, style = TypeScale.body, color = Ink.secondary)
        TonalButton(onClick = action.onClick) { Text(action.label, style = TypeScale.label) }
    }
}
