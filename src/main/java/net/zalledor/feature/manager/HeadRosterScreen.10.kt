/*
 * Shows a roster conflict sheet that lists each conflict group and its causes, with buttons that
 * store a cause's item ids in the shared dropIds or honourIds states. settle sends a chosen id
 * list, with an optional reason, to the roster and handles the outcome. A ready view closes the
 * sheet and navigates on, a non-ready view replaces the displayed one, and an ok outcome with no
 * view bumps generation.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.Eyebrow
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.CheckView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterSetup

@Composable
private fun CheckSheet(
    roster: HeadRoster,
    dept: String,
    setup: RosterSetup,
    sent: CheckView?,
    settledView: MutableState<CheckView?>,
    dropIds: MutableState<List<String>?>,
    honourIds: MutableState<List<String>?>,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    strings: Strings,
    open: (String) -> Unit,
    onDismiss: () -> Unit,
    generation: MutableIntState,
) {
    val scope = rememberCoroutineScope()
    // A view returned by an earlier settle takes precedence over the sent one; with neither, only
    // a loading state renders.
    val current = settledView.value ?: sent
    if (current == null) {
        LoadingState()
        return
    }
    // The heading shows only once a settle has returned a view, never for the initially sent view.
    settledView.value?.let { Eyebrow(strings.get(K.rosterConflictHeading)) }
    fun settle(
        ids: List<String>?,
        reason: String?,
    ) {
        // busy disables every button below until the roster call returns, so a second settle
        // cannot start mid-flight.
        busy.value = true
        scope.launch {
            val outcome = roster.settle(dept, setup, ids, reason)
            busy.value = false
            toaster.show(outcome.toast)
            val returned = outcome.view
            // Branch order matters: a returned view with ready true closes the sheet and opens
            // /m/generate instead of being stored; a failed outcome with no view changes nothing
            // beyond the toast.
            when {
                returned != null && returned.ready -> {
                    onDismiss()
                    open("/m/generate")
                }
                returned != null -> settledView.value = returned
                outcome.ok -> generation.intValue += 1
                else -> Unit
            }
        }
    }
    fun confirmDrop(ids: List<String>) {
        // Clearing the staged drop ids before settling resets that selection, since settle itself
        // never touches dropIds.
        dropIds.value = null
        settle(ids, null)
    }
    fun honour(ids: List<String>, reason: String) {
        settle(ids, reason)
    }
    current.groups.forEach { group ->
        Spacer(Modifier.height(T.s3))
        Text(
            shortConflictMessage(group, strings),
            style = TypeScale.bodyEmphasis,
        )
        group.causes.forEach { cause ->
            Spacer(Modifier.height(T.s1))
            Text(
                conciseCause(cause),
                style = TypeScale.small,
                color = ZalleDorTokens.palette.inkSecondary,
            )
            // Causes without item ids get text only, as there is nothing to drop or honour.
            if (cause.itemIds.isNotEmpty()) {
                Spacer(Modifier.height(T.s3))
                // Pressing only stages the ids in dropIds; nothing is sent to the roster here.
                TonalButton(
                    onClick = { dropIds.value = cause.itemIds },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    Text(strings.get(K.rosterCheckDropItem), style = TypeScale.label)
                }
                // The honour button appears only when the roster permits overrides.
                if (roster.mayOverride) {
                    Spacer(Modifier.height(T.s2))
                    Button(
                        onClick = { honourIds.value = cause.itemIds },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) {
                        Text(strings.get(K.rosterCheckHonourItem), style = TypeScale.label)
                    }
                }
            }
        }
    }
}
