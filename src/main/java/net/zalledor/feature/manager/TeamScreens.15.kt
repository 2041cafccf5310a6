/*
 * Shows a paged list of join requests for one status and opens a sheet for the tapped row. Compose
 * state holds the loaded rows, the last page index and the load flags. A LaunchedEffect keyed on
 * the status and a nonce calls the local fetch to restart from page zero, while the show-more
 * button appends later pages. Retrying after an error and the sheet's completion callback both
 * bump the nonce to force that reload.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinRow
import net.zalledor.shared.manager.JoinSheet

/** A labelled date shown in a tappable card. */
@Composable
private fun DateBox(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    NCard(modifier = modifier, onClick = onClick) {
        Text(label, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        net.zalledor.design.LtrText(value, style = TypeScale.label, color = Ink.primary)
    }
}

@Composable
fun JoinRequestsScreen(
    j: JoinRequests,
    s: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    var state by remember { mutableStateOf("PENDING") }
    var rows by remember { mutableStateOf(emptyList<JoinRow>()) }
    var page by remember { mutableIntStateOf(0) }
    var hasNext by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var failure by remember { mutableStateOf<Load.Failed?>(null) }
    // Only ever incremented, purely to re-run the effect below; the number itself carries no
    // meaning.
    var nonce by remember { mutableIntStateOf(0) }
    var sheet by remember { mutableStateOf<JoinSheet?>(null) }
    val scope = rememberCoroutineScope()

    // Loads one page; `more` appends the next page instead of starting over.
    suspend fun fetch(more: Boolean) {
        // With page 1 loaded, more = true requests page 2 and a reload requests page 0; page
        // advances only on success, so a failed request is retried at the same index.
        val next = if (more) page + 1 else 0
        runCatching { j.list(state, next) }
            .onSuccess { result ->
                page = next
                rows = if (more) rows + result.rows else result.rows
                hasNext = result.hasNext
                failure = null
            }
            .onFailure { failure = Load.Failed(s.joinListLoadFailed) }
        // Set after both success and failure, so the spinner stops once each request ends,
        // whatever its outcome.
        loading = false
    }

    // Reloads from the first page when the status filter changes or a sheet finishes.
    LaunchedEffect(state, nonce) {
        // When rows are already on screen, the old list stays visible during the reload instead of
        // giving way to a spinner.
        if (rows.isEmpty()) loading = true
        fetch(false)
    }

    TabPage(j.title, onBack, s, actions) { _, _ ->
        val current = failure
        when {
            loading && rows.isEmpty() -> CenteredSpinner()
            // An error fills the screen only when nothing is loaded; once rows exist, a failed
            // load leaves them in place with no message.
            current != null && rows.isEmpty() -> ErrorState(current.message) { nonce += 1 }
            rows.isEmpty() -> EmptyState(s.joinListEmpty)
            else -> {
                rows.forEach { row ->
                    NCard(onClick = { sheet = JoinSheet(row) }) {
                        Text(row.name, style = TypeScale.label, color = Ink.primary)
                    }
                    Spacer(Modifier.height(T.s1))
                }
                if (hasNext) {
                    // Launched in the composition's scope, so leaving the screen cancels an
                    // unfinished page request.
                    TextButton(onClick = { scope.launch { fetch(true) } }) {
                        Text(s.showMore, style = TypeScale.label, color = Ink.secondary)
                    }
                }
            }
        }
    }

    // The first callback only closes the sheet, while the trailing one bumps the nonce so the list
    // reloads from page 0.
    sheet?.let { open ->
        JoinSheetView(j, s, open, { sheet = null }) { nonce += 1 }
    }
}
