/*
 * Provides building blocks for admin screens: a labelled dropdown that shows option labels but
 * reports picks by key, and a helper that turns an AdminNode's type into a short subtitle line.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import kotlin.Pair
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.TypeScale
import net.zalledor.design.TonalButton

// Picker dropdown: a tonal button that shows the current choice and opens a menu of options.
@Composable
private fun Picker(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean = true, onPick: (String) -> Unit) {
    // Menu visibility lives only in this composable and survives recomposition; the button sets it
    // true, while dismissing or picking sets it false.
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, style = TypeScale.eyebrow, color = Ink.quiet)
        Box {
            TonalButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                // Shows the label paired with the matching key, falling back to the raw value when
                // no option matches, e.g. value "x" with no ("x", …) pair displays "x".
                Text(options.firstOrNull { it.first == value }?.second ?: value, style = TypeScale.label, modifier = Modifier.weight(1f))
                Icon(NIcons.chevronDown, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each item closes the menu first, then passes the key, not the label, to onPick.
                options.forEach { (key, label2) ->
                    DropdownMenuItem(text = { Text(label2, style = TypeScale.body) }, onClick = { open = false; onPick(key) })
                }
            }
        }
    }
}

/**
 * A null headName is dropped, so 3 members and no head gives "3 members"; unknown types read
 * "Configuration".
 */
private fun nodeSubtitle(n: AdminNode): String = when (n.nodeType) {
    "department" -> listOfNotNull(n.headName, "${n.memberCount} member${if (n.memberCount == 1) "" else "s"}").joinToString(" · ")
    "holding" -> "Parent group"
    "unit" -> "Care unit"
    "shift" -> "Shift definition"
    "role" -> "Role draft"
    "permission" -> "Permission exception"
    else -> "Configuration"
}
