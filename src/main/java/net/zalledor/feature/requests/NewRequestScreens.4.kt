/*
 * Renders a pending request's preview as one scrolling list, in this order: a summary card,
 * warnings, a card of label/value facts, an impact note, an optional error, a footer supplied by
 * the caller, and a button that returns to editing. The caller owns three state holders.
 * `errorState` is only read, to show the error. `busyState` disables the edit button.
 * `previewState` is cleared by that button.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import net.zalledor.design.ErrorLine
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.PreviewView

/** Scaffold body of the new request screen while a preview is shown. */
@Composable
private fun NewRequestScreenContent(
    padding: PaddingValues,
    strings: Strings,
    view: PreviewView,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    previewState: MutableState<PreviewView?>,
    // Item shown between the error line and the edit button.
    footer: @Composable LazyItemScope.() -> Unit
) {
    // The scaffold padding is applied as a modifier so the list stays clear of the bars, while the
    // gutter padding sits inside the scrolling area.
    LazyColumn(
        modifier = Modifier.padding(padding),
        contentPadding = pagePadding(horizontal = T.gutter, vertical = T.gutter),
        verticalArrangement = Arrangement.spacedBy(T.s4)
    ) {

        item {
            NCard {
                Text(view.head, style = TypeScale.label, color = Ink.primary)
                // Each shift string becomes its own caption line, so an empty list leaves only the
                // head in the card.
                view.shifts.forEach { line -> Text(line, style = TypeScale.caption, color = Ink.secondary) }
            }
        }

        // Each warning is destructured into its text and error flag and gets its own lazy item, so
        // no warning items appear when the list is empty.
        view.warnings.forEach { (text, error) -> item { NewRequestWarning(text, error = error) } }

        item {
            NCard {
                // A hairline goes before every fact except the first, so three facts give two
                // dividers.
                view.facts.forEachIndexed { i, fact ->
                    if (i > 0) HairLine()
                    Row(Modifier.padding(vertical = T.s2)) {
                        Text(fact.label, style = TypeScale.label, color = Ink.quiet)
                        // The weighted spacer takes the leftover width and pushes the value to the
                        // row's right edge.
                        Spacer(Modifier.weight(1f))
                        Text(fact.value, style = TypeScale.label, color = Ink.primary)
                    }
                }
            }
        }

        item { Text(strings[K.leaveImpactBody], style = TypeScale.caption, color = Ink.secondary) }

        // Error message
        errorState.value?.let { item { ErrorLine(it) } }

        item(content = footer)

        // Edit the request button
        item {
            // Clicking sets `previewState` to null, which ends the preview this body depends on.
            // The button stays disabled while `busyState` is true.
            TonalButton(
                onClick = { previewState.value = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(T.hPrimary),
                enabled = !busyState.value
            ) { Text(strings[K.leaveEditRequest]) }
        }
    }
}
