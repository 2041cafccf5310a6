/*
 * Controls the screens share, each a thin layer over its Material 3 counterpart with colours from
 * Ink and the scheme, sizes from T and text from TypeScale: a segmented picker, a button in four
 * variants, a labelled text field, selectable list cards and sections, filter chips with counts,
 * a small spinner and a country flag. None keeps state of its own; each shows what it is given
 * and reports taps and edits back.
 */
package net.zalledor.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One pick among a few: each option is a value and its label, [selected] is the value shown as
 * picked, and a tap hands the tapped value to [onSelect] (also when it is already picked).
 */
@Composable
fun <V> Segmented(
    options: List<Pair<V, String>>,
    selected: V,
    onSelect: (V) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth().height(T.hSegment)) {
        options.forEachIndexed { i, (value, label) ->
            SegmentedButton(
                selected = value == selected,
                onClick = { onSelect(value) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
                icon = {},
            ) { Text(label, style = TypeScale.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** How much an [NButton] stands out. */
enum class NButtonVariant { Primary, Secondary, Ghost, Danger }

/**
 * A pill button in one of four [variant]s: filled accent, outlined, text only, or filled in the
 * error colour. [fillMaxWidth] stretches it across its parent.
 */
@Composable
fun NButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: NButtonVariant = NButtonVariant.Primary,
    enabled: Boolean = true,
    fillMaxWidth: Boolean = false,
) {
    val m = modifier.then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier).heightIn(min = T.tapMin)
    val text: @Composable RowScope.() -> Unit = { Text(label, style = TypeScale.label) }
    when (variant) {
        NButtonVariant.Primary -> Button(onClick, m, enabled, CircleShape, content = text)
        NButtonVariant.Danger -> Button(
            onClick, m, enabled, CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Ink.bad, contentColor = MaterialTheme.colorScheme.onError),
            content = text,
        )
        NButtonVariant.Secondary -> OutlinedButton(
            onClick, m, enabled, CircleShape,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Ink.accent),
            border = BorderStroke(T.hairline * 2, Ink.line),
            content = text,
        )
        NButtonVariant.Ghost -> TextButton(onClick, m, enabled, CircleShape, content = text)
    }
}

/** A small spinner for a wait inside a line of text. */
@Composable
fun NProgressSpinner() = CircularProgressIndicator(Modifier.size(T.s4), color = Ink.accent, strokeWidth = 2.dp)

/** A full-width outlined field with a [label] above the text and an optional [placeholder]. */
@Composable
fun NField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    minLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        textStyle = TypeScale.body,
        minLines = minLines,
        shape = RoundedCornerShape(T.rSm),
    )
}

/** A check box that only shows [checked]; the row around it takes the tap. */
@Composable
fun CheckBox(checked: Boolean) = Checkbox(checked = checked, onCheckedChange = null)

/**
 * A tappable card with a [title] and an optional [subtitle]. [selected] draws it in the accent
 * tint and outline, [show] adds the check glyph at its end, and [trailing] puts any other content
 * there; [leading] puts content before the title.
 */
@Composable
fun NListCard(
    title: String,
    subtitle: String? = null,
    show: Boolean = false,
    selected: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = T.s1),
        shape = RoundedCornerShape(T.rSm),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(T.hairline * 2, if (selected) Ink.accent else Ink.line),
    ) {
        Row(Modifier.heightIn(min = T.tapMin).padding(horizontal = T.s4, vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
            leading?.let { it(); Spacer(Modifier.width(T.s3)) }
            Column(Modifier.weight(1f)) {
                Text(title, style = TypeScale.label, color = Ink.primary)
                if (subtitle != null) Text(subtitle, style = TypeScale.caption, color = Ink.secondary)
            }
            if (show) Icon(NIcons.check, null, Modifier.size(T.listGlyph), tint = Ink.accent)
            trailing?.invoke()
        }
    }
}

/** A group of rows under a [header] line. */
@Composable
fun NListSection(header: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = T.s2), verticalArrangement = Arrangement.spacedBy(T.s2)) {
        Row(Modifier.padding(horizontal = T.s5)) { header() }
        content()
    }
}

/** A row of chips that scrolls sideways when they do not fit. */
@Composable
fun ChipRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(T.s2),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A filter chip with its [label] and, when known, how many items it holds; [unread] shows the
 * count in the accent colour and bold.
 */
@Composable
fun CountChip(label: String, count: Int?, unread: Boolean, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(label, style = TypeScale.label)
            if (count != null) {
                Spacer(Modifier.width(T.s1))
                LtrText(
                    count.toString(),
                    TypeScale.caption.copy(fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal),
                    if (unread) Ink.accent else Ink.quiet,
                )
            }
        },
        shape = CircleShape,
    )
}

/**
 * The flag of a country given by its two-letter code, drawn as the matching pair of regional
 * indicator letters; any other code is shown as it is.
 */
@Composable
fun CountryFlag(code: String, size: Dp) {
    val c = code.trim().uppercase()
    val flag = if (c.length == 2 && c.all { it in 'A'..'Z' }) {
        c.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    } else {
        c
    }
    Text(flag, style = TypeScale.body.copy(fontSize = with(LocalDensity.current) { size.toSp() }))
}
