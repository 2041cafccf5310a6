/*
 * Private helpers that assign new values to Compose state holders for item drafts, a screen index
 * and sheet text, and move a month by one step through Temporary.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary

private fun setTemporaryDraft(state: MutableState<ItemDraft>, draft: ItemDraft) {
    state.value = draft
}

private fun setScreenIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setItemSheetDraft(state: MutableState<ItemDraft>, draft: ItemDraft) {
    state.value = draft
}

private fun setItemSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Offset -1 goes to rule.shiftMonth, and the result is only passed to onMonthChange, never stored
 * here.
 */
private fun shiftMonthBack(rule: Temporary, month: String, onMonthChange: (String) -> Unit) {
    onMonthChange(rule.shiftMonth(month, -1))
}

private fun shiftMonthForward(rule: Temporary, month: String, onMonthChange: (String) -> Unit) {
    onMonthChange(rule.shiftMonth(month, 1))
}
