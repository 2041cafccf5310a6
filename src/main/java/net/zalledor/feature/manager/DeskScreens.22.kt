/*
 * Compose helpers for a manager's competency screen: button labels that show chosen dates, a
 * guarded counter setter, add or revoke submission through Manage, and a dialog plus save routine
 * that defines a new competency type. All form state lives in MutableState holders owned by the
 * caller and passed in. submittingState is a busy flag: it is set before each coroutine launches
 * and cleared once the Manage call returns. Manage calls report failure as a nullable message that
 * goes to the toaster, and null means success.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage

// Button content: the chosen issue date, or a label while none is set.
@Composable
private fun RowScope.CompetencyIssuedLabel(strings: Strings, issuedState: MutableState<LocalDate?>) {
    issuedState.value?.let {
        LtrText(Format.date(it, strings), TypeScale.label, Ink.accent)
    } ?: Text(strings[K.competencyIssuedAt], style = TypeScale.label)
}

// Button content: the chosen expiry date, or a label while none is set.
@Composable
private fun RowScope.CompetencyExpiresLabel(strings: Strings, expiresState: MutableState<LocalDate?>) {
    expiresState.value?.let {
        LtrText(Format.date(it, strings), TypeScale.label, Ink.accent)
    } ?: Text(strings[K.competencyExpiresAt], style = TypeScale.label)
}

/**
 * Changes the counter only while no request is in flight, so a pending add or revoke still reads
 * the value it was started with.
 */
private fun setCounterIfIdle(value: Int, submittingState: MutableState<Boolean>, counter: MutableIntState) {
    if (!submittingState.value) {
        counter.intValue = value
    }
}

/**
 * Checks the form, then launches an add or a revoke. If no code is chosen or the reason fails
 * reasonOk, it returns with nothing sent, but working has already been set to true.
 */
private fun submitCompetency(
    manage: Manage,
    isAdd: Boolean,
    toaster: Toaster,
    strings: Strings,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    codeState: MutableState<String?>,
    reasonState: MutableState<String>,
    issuedState: MutableState<LocalDate?>,
    expiresState: MutableState<LocalDate?>,
    noExpiryState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    competencyId: String,
    onDone: () -> Unit,
    counter: MutableIntState,
) {
    working.value = true
    val code = codeState.value
    if (code != null && manage.reasonOk(reasonState.value)) {
        if (isAdd) {
            // Only adds check dates; a revoke ignores the issued, expiry and no-expiry values.
            // Dates are passed as kotlinx LocalDate.toString() text, which is ISO-8601, or as null
            // when unset.
            val issued = issuedState.value?.toString()
            if (!manage.datesValid(issued, expiresState.value?.toString(), noExpiryState.value)) {
                toaster.show(strings[K.competencyDatesInvalid])
                return
            }
        }
        // The busy flag is raised before launch, so setCounterIfIdle ignores edits until the
        // request finishes.
        submittingState.value = true
        scope.launch {
            // The reason, counter and date states are read inside the coroutine when it runs, not
            // captured before launch.
            val error =
                if (isAdd) {
                    manage.addCompetency(
                        competencyId,
                        code,
                        reasonState.value,
                        counter.intValue,
                        issuedState.value?.toString(),
                        expiresState.value?.toString(),
                        noExpiryState.value,
                    )
                } else {
                    manage.revokeCompetency(competencyId, code, reasonState.value, counter.intValue)
                }
            // The flag is cleared on both success and failure, before onDone or the toast runs.
            submittingState.value = false
            if (error == null) {
                onDone()
            } else {
                toaster.show(error)
            }
        }
    }
}

/**
 * Closes the definition dialog first, then calls defineCompetency in the background. On error the
 * message is toasted and the dialog stays closed. On success in add mode, isReady goes back to
 * false and the counter to 0. In revoke mode nothing else changes.
 */
private fun competencySave(
    scope: CoroutineScope,
    definitionOpenState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
    manage: Manage,
    isAdd: Boolean,
    toaster: Toaster,
    counter: MutableIntState,
    isReady: MutableState<Boolean>,
    code: String,
    ar: String,
    en: String,
    why: String,
) {
    definitionOpenState.value = false
    submittingState.value = true
    scope.launch {
        val error = manage.defineCompetency(code, ar, en, why)
        submittingState.value = false
        if (error != null) {
            toaster.show(error)
        } else if (isAdd) {
            isReady.value = false
            counter.intValue = 0
        }
    }
}
