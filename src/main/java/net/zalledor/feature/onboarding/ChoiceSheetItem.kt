/*
 * Adds a keyed list of choice rows to a lazy list and reports the tapped choice through a
 * callback.
 */
package net.zalledor.feature.onboarding

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.onboarding.Choice

/**
 * Choice keys serve as lazy-list keys, so each key must be unique within items.
 */
internal fun LazyListScope.choiceSheetItem(
    items: List<Choice>,
    strings: Strings,
    current: String?,
    onPick: (Choice) -> Unit,
) {
    // One row per choice; the row whose key matches the current answer is shown as selected.
    items(items, key = { it.key }) { choice ->
        ChoiceRow(strings, choice, choice.key == current, { onPick(choice) })
    }
}
