/*
 * Builds the screen for a Temporary. The composable creates four remembered state holders and
 * hands them, with the department, strings and flags, to TemporaryScreenContent inside an NScreen.
 * The private helpers below read or write those holders' values.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import net.zalledor.design.NScreen
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary

/**
 * Screen for a [Temporary], shown inside an [NScreen] with a back action.
 */
@Composable
fun TemporaryScreen(
    t: Temporary,
    s: Strings,
    focus: String?,
    adding: Boolean,
    onBack: () -> Unit,
) {
    val dept = t.dept
    // Remembered, so the counter survives recomposition starting from 0; the holders are passed as
    // objects, so the content can change them.
    val refreshKey = remember { mutableIntStateOf(0) }
    val showAddSheet = remember { mutableStateOf(false) }
    // Null means no item draft is open.
    val openItem = remember { mutableStateOf<ItemDraft?>(null) }
    val showConveyance = remember { mutableStateOf(false) }
    NScreen(title = s[K.temporaryTitle], onBack = onBack, backLabel = s[K.back]) { padding ->
        TemporaryScreenContent(dept, s, t, focus, adding, refreshKey, showAddSheet, showConveyance, openItem, padding)
    }
}

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning the value makes Compose recompose any reader of this state.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraft(state: MutableState<ItemDraft?>): ItemDraft? = state.value
