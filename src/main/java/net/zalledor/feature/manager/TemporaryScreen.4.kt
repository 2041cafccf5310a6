/*
 * Shows a manager's temporary-deployment screen for one period. TemporaryScreen loads a triple of
 * the Temporary service, a department string and a TemporaryView through rememberScreenState, and
 * Body lays out the view's sections. A null state means loading is still under way, an Error shows
 * its message in the bad ink color, and Data passes the three parts on to Body. Body and its
 * request cards share one reload callback, which bumps a counter held by TemporaryScreen that is
 * one of the inputs to rememberScreenState.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

/**
 * Temporary deployments: the pending leave requests, the deployment items grouped per employee,
 * and the leave that falls inside the period.
 */
@Composable
fun TemporaryScreen(temporaryFactory: () -> Temporary, strings: Strings, periodId: String?, onBack: () -> Unit) {
    // The counter survives recompositions. Its current value, not the state object, goes to
    // rememberScreenState, so each increment hands it a new argument.
    val reload = remember { mutableIntStateOf(0) }
    val state = net.zalledor.design.rememberScreenState(temporaryFactory, periodId, reload.intValue)
    ScreenScaffold(strings.get(K.temporaryTitle), onBack) {
        // Binding the state to value lets the smart casts to Error and Data apply inside each
        // branch.
        when (val value = state) {
            null -> IRtlText(strings.get(K.searching))
            is ScreenState.Error -> IRtlText(value.message, Ink.bad)
            is ScreenState.Data ->
                Body(value.value.first, strings, value.value.second, value.value.third,
                    reload = { reload.intValue++ }, edit = { d -> d.openEdit() })
        }
    }
}
