/*
 * A helper that turns an AdminNode's type into a short subtitle line, over an AdminNode type that
 * no file holds; nothing calls it. (The Picker dropdown that stood beside it is in
 * AdminInsightScreens.kt.)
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
