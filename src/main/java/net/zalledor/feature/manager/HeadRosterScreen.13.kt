/*
 * Shows a caption over a full-width button displaying the formatted current value; tapping opens a
 * menu of all choices, and the picked raw string is reported to the caller.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale

// Labelled button showing the current value; tapping it opens a menu of choices.
@Composable
fun ClockPicker(label: String, value: String, choices: List<String>, text: (String) -> String, onPick: (String) -> Unit) {
    // The open flag survives recomposition via remember; only the button sets it true, and
    // dismissal or a pick sets it false.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        TonalButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth().height(T.hField)) {
            // The value goes through text for display, so the caller keeps raw strings and
            // controls the wording.
            Text(text(value), style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
            Icon(NIcons.chevronDown, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        // Capping the height at 320 dp makes a long list scroll instead of filling the screen.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.heightIn(max = 320.dp)) {
            // Choices keep list order, duplicates appear as separate items, and an empty list
            // opens an empty menu.
            choices.forEach { t ->
                DropdownMenuItem(text = { Text(text(t), style = TypeScale.label) }, onClick = { expanded = false; onPick(t) })
            }
        }
    }
}
