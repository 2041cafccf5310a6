package net.zalledor.feature.requests

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate
import net.zalledor.shared.requests.InRosterView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind

/** Roster impact of the selected kind, start date and shift. */
internal suspend fun inRosterImpact(form: RequestForm, kindState: MutableState<RequestKind>, fromState: MutableState<LocalDate?>, shiftState: MutableState<String?>): InRosterView =
    form.inRosterImpact(kindState.value, fromState.value!!, shiftState.value)
