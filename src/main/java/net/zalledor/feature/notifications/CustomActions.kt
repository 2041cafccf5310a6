/*
 * Builds a semantics block for one row holding one or two custom accessibility actions. Removal
 * hands the row to dismiss with the log, toaster and strings. Stopping only records the row in the
 * shared stopping state, as SetStoppingRowAction does, and leaves any follow-up to whatever reads
 * that state. Both actions take their labels from the localized strings.
 */
package net.zalledor.feature.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

// Accessibility actions for a row: remove it, and stop this type when the
// row can be silenced.
internal class CustomActions(
    private val s: Strings,
    private val row: NotificationRow,
    private val log: NotificationLog,
    private val toast: Toaster,
    private val stopping: MutableState<NotificationRow?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // listOfNotNull drops the null branch, so a row that is not silenceable gets only the
        // remove action.
        semantics.customActions = (
            listOfNotNull(
                CustomAccessibilityAction(s[K.notifRemove]) {
                    dismiss(log, toast, s, row)
                    // Returning true reports to the accessibility framework that the action was
                    // handled.
                    true
                },
                if (row.silenceable) {
                    CustomAccessibilityAction(s[K.notifStopType]) {
                        stopping.value = row
                        true
                    }
                } else null,
            )
        )
    }
}
