/*
 * Draws one tappable language row in a lazy list from an index into items. It reads the code at
 * that index and marks the row selected when that code equals the active language in strings. It
 * shows the endonym in a font chosen for that code, with a translated name below it when the two
 * differ, and passes the code to onChoose on tap.
 */
package net.zalledor.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings

/** Row content for one language in the language sheet. */
internal class LanguageSheetItemContent(
    private val items: List<String>,
    private val strings: Strings,
    private val onChoose: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * The function type's receiver arrives here as the first parameter, so with(scope) restores it
     * as the receiver for Content.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) { Content(index = index) }
    }

    @Composable
    private fun LazyItemScope.Content(index: Int) {
        val code = items[index]
        // Selection is derived from strings.lang on each composition, so no separate selected
        // state is kept.
        val selected = code == strings.lang
        val endonym = Strings.endonym(code)
        // getValue throws if NAME_KEYS has no entry for this code.
        val name = strings.get(NAME_KEYS.getValue(code))
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = T.tapMin)
                .clip(RoundedCornerShape(T.rSm))
                .background(if (selected) Ink.accent.copy(alpha = 0.12f) else Color.Transparent)
                .clickable { onChoose(code) }
                .semantics(mergeDescendants = true) {
                    // Merged semantics let accessibility services announce the row once, with its
                    // selected state and both names.
                    this.selected = selected
                    contentDescription = "$endonym, $name"
                }
                .padding(horizontal = T.s3, vertical = T.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    endonym,
                    color = Ink.primary,
                    style = TypeScale.label.copy(fontFamily = TypeScale.familyFor(code)),
                )

                // The case-insensitive check drops a caption that only repeats the endonym, e.g.
                // "English" versus "english".
                if (name.lowercase() != endonym.lowercase()) {
                    Text(name, color = Ink.quiet, style = TypeScale.caption)
                }
            }

            // The icon has no description because the merged row semantics already report
            // selection.
            if (selected) Icon(NIcons.check, null, Modifier.size(20.dp), tint = Ink.accent)
        }
    }
}
