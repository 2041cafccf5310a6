/*
 * Lays out an admin report sheet and runs its requests. The content composable only sets shared
 * MutableState flags (openAccount, resolving, removing, dismissing) when buttons are tapped and
 * leaves the caller to act on them. reportSheetRun sets busy, launches the suspend call in the
 * given scope, and lets the returned Answer decide whether to toast, refresh and close. Every
 * action button reads the same busy flag, so all of them are disabled while a call is in flight.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.Evidence
import net.zalledor.shared.admin.ReportView
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/** The report sheet's run helper: busy gate, the shared toaster
 *  ([Answer.toast]; silence = no line), and refresh + close when the
 *  answer says so. */
private fun reportSheetRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    toast: Toaster,
    changed: () -> Unit,
    onDismiss: () -> Unit,
    call: suspend () -> Answer,
) {
    // Busy is set before launch, so the buttons grey out at once and a second tap cannot start a
    // parallel call.
    busy.value = true
    scope.launch {
        val answer = call()
        // Busy is cleared before the answer is examined, so an answer that is neither ok nor close
        // leaves the sheet open with its actions enabled again.
        busy.value = false
        answer.toast?.let { toast.show(it) }
        // Close lets a failed answer still refresh and dismiss; for example, ok=false with
        // close=true runs changed, then onDismiss. Changed runs first, so the refresh starts
        // before the sheet goes away.
        if (answer.ok || answer.close) {
            changed()
            onDismiss()
        }
    }
}

/** Report sheet body: reason as the heading, captured time quiet, facts
 *  as label/value pairs with the evidence below the first one, then Open
 *  account and, for open reports, the disposition actions. */
@Composable
private fun ReportSheetContent(
    report: ReportView,
    evidence: Load<List<Evidence>>?,
    strings: Strings,
    busy: MutableState<Boolean>,
    resolving: MutableState<Boolean>,
    removing: MutableState<Boolean>,
    dismissing: MutableState<Boolean>,
    openAccount: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S8),
    ) {
        Text(report.reason, style = TypeScale.heading, color = Ink.primary)
        // The time line and its spacer appear only when the report has a time.
        report.at?.let { at ->
            Spacer(Modifier.height(T.S1))
            LtrText(at, style = TypeScale.caption, color = Ink.quiet)
        }
        Spacer(Modifier.height(T.S5))
        // If facts is empty, the evidence is never drawn, because it only attaches to index 0.
        report.facts.forEachIndexed { index, fact ->
            Text(fact.label, style = TypeScale.caption, color = Ink.quiet)
            Spacer(Modifier.height(T.S1))
            Text(fact.value, style = TypeScale.body, color = Ink.primary)
            Spacer(Modifier.height(T.S4))
            // Evidence is shown once, below the first fact.
            if (index == 0 && evidence != null) {
                Evidence(evidence, strings)
            }
        }
        // Open account needs a subject account and is disabled while busy. It only raises the
        // openAccount flag.
        TonalButton(
            onClick = { openAccount.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && report.subjectAccount != null,
        ) {
            Text(strings.get(K.opsRepOpenAccount), style = TypeScale.label)
        }
        // Closed reports get no disposition actions, and Remove also needs canRemove. Each button
        // only sets its own flag, so any confirmation or request is left to the caller.
        if (report.open) {
            Spacer(Modifier.height(T.S3))
            Button(
                onClick = { resolving.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(strings.get(K.opsRepResolve), style = TypeScale.label)
            }
            if (report.canRemove) {
                Spacer(Modifier.height(T.S2))
                TonalButton(
                    onClick = { removing.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    Text(strings.get(K.opsRepRemove), style = TypeScale.label)
                }
            }
            Spacer(Modifier.height(T.S2))
            TextButton(
                onClick = { dismissing.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(strings.get(K.opsRepDismiss), style = TypeScale.label)
            }
        }
    }
}
