/*
 * Compose building blocks for single-choice pickers: a tappable row with an optional note, a tint
 * and a check mark when selected, and a group that stacks a title, a "no value" row and one row
 * per choice. Neither keeps state, so the caller must store the value passed to onChange and pass
 * it back as value before the selection changes.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale

/**
 * Bottom padding comes before clip, so it spaces rows apart outside the tinted, clickable shape.
 * The last padding sits inside it, so the whole tinted area takes taps. A disabled row keeps its
 * look but gets no click handler. The spoken text joins label and note, e.g. "Nights. Weekends
 * only".
 */
@Composable
fun OptionRow(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    note: String? = null,
    onClick: () -> Unit,
) = Row(
    Modifier
        .fillMaxWidth()
        .padding(bottom = T.S2)
        .clip(RoundedCornerShape(T.RSm))
        .background(if (selected) Ink.accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant)
        .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
        .semantics { contentDescription = if (note != null) "$label. $note" else label }
        .padding(horizontal = T.S4, vertical = T.S3),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Weight 1 takes the leftover width, which keeps the check mark at the row's end.
    Column(Modifier.weight(1f)) {
        Text(label, style = TypeScale.label, color = if (enabled) Ink.primary else Ink.quiet)
        if (note != null) Text(note, style = TypeScale.caption, color = Ink.quiet)
    }
    if (selected) {
        Icon(
            NIcons.check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Ink.accent,
        )
    }
}

/**
 * Radio group whose first row, [any], stands for no value (null).
 */
@Composable
fun OptionGroup(
    title: String,
    any: String,
    value: String?,
    choices: List<Pair<String, String>>,
    onChange: (String?) -> Unit,
) {
    Column(Modifier.padding(bottom = T.S4)) {
        Text(title, style = TypeScale.eyebrow, color = Ink.quiet, modifier = Modifier.padding(bottom = T.S2))
        // This row is selected only while value is null, and tapping it always sends null.
        OptionRow(any, selected = value == null) { onChange(null) }
        for ((choice, label) in choices)
            // Tapping the selected choice sends null, which goes back to the any row. For example,
            // with value "a", tapping "a" sends null and tapping "b" sends "b".
            OptionRow(label, selected = value == choice) { onChange(if (choice == value) null else choice) }
    }
}
