/*
 * Shows a department's holiday dates in a bottom sheet, sorted, and lets an editor add a date
 * through a date picker or remove one after a confirmation dialog. Both actions go through the
 * local run helper. It launches a coroutine, applies the returned HolidaysAnswer (new list, error,
 * toast) to local state, and reports each new list to the parent through changed. The list, busy
 * flag, error, picker visibility and pending removal are remembered state, so they live only while
 * the sheet is in composition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.NSheet
import net.zalledor.design.Toaster
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.HolidaysAnswer

/**
 * The sheet passes dept and from unchanged to every roster call, and canEdit decides whether the
 * add button, the row clicks and the remove labels appear at all.
 */
@Composable
private fun HolidaysSheet(
    roster: HeadRoster,
    strings: Strings,
    dept: String,
    initial: List<String>,
    from: String,
    canEdit: Boolean,
    onDismiss: () -> Unit,
    changed: (List<String>) -> Unit,
) {
    // Локальная копия: успешный ответ сразу отражается здесь, а [changed] передаёт
    // каждое новое состояние родителю.
    var dates by remember { mutableStateOf(initial.sorted()) }
    // While true, the add button and the row clicks are disabled, so no second request can start
    // from the list as it was before the first answer.
    var busy by remember { mutableStateOf(false) }
    // It is cleared when each request starts and then set to the answer's error even when that is
    // null, so a successful answer hides an earlier message.
    var error by remember { mutableStateOf<String?>(null) }
    /** Открыт ли пикер добавления даты. */
    var showPicker by remember { mutableStateOf(false) }
    /** dateStr, требующая подтверждения удаления (null — диалог скрыт). */
    var pendingRemove by remember { mutableStateOf<String?>(null) }

    // Coroutines launched here are tied to the sheet's composition and are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    // Steps run in this order: busy and error are set before the launch, and busy is cleared only
    // after block has returned and its answer has been applied.
    fun run(block: suspend () -> HolidaysAnswer) {
        busy = true
        error = null
        scope.launch {
            val r = block()
            // A null dates in the answer keeps the current list, while a non-null list replaces it
            // locally and is forwarded to the parent.
            r.dates?.let {
                dates = it
                changed(it)
            }
            error = r.error
            // A toast is shown only when the answer carries one.
            r.toast?.let { toaster.show(it) }
            busy = false
        }
    }

    NSheet(onDismiss = onDismiss) {
        NText(strings.get(K.rosterHubHolidays), style = NTypography.title)
        Spacer(Modifier.height(Nurs.Spacing.Space2))
        NText(strings.get(K.rosterHubHolidaysHint), style = NTypography.callout, color = Nurs.Color.OnMuted)
        Spacer(Modifier.height(Nurs.Spacing.Space3))
        if (canEdit) {
            NButton(
                title = strings.get(K.rosterHubHolidaysAdd),
                onClick = { showPicker = true },
                enabled = !busy,
            )
            if (busy) {
                Spacer(Modifier.height(Nurs.Spacing.Space2))
                Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                    NActivityIndicator()
                }
            }
        }
        // The error is shown to every user, not only to editors.
        error?.let {
            Spacer(Modifier.height(Nurs.Spacing.Space2))
            NText(it, style = NTypography.callout, color = Nurs.Color.Danger)
        }
        Spacer(Modifier.height(Nurs.Spacing.Space3))
        if (dates.isEmpty()) {
            NText(strings.get(K.rosterHubHolidaysEmpty), style = NTypography.callout, color = Nurs.Color.OnMuted)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Nurs.Spacing.Space2)) {
                // A row is clickable only for an editor when no request is running, and a tap only
                // sets pendingRemove, which opens the confirmation dialog.
                dates.forEach { d ->
                    NRow(
                        modifier = if (canEdit && !busy) Modifier.clickable { pendingRemove = d } else Modifier,
                        leading = {
                            Icon(
                                NIcon.CalendarOff,
                                contentDescription = null,
                                tint = Nurs.Color.Palm,
                                modifier = Modifier.size(Nurs.Layout.IconRow),
                            )
                        },
                        title = d,
                        trailing = if (canEdit) {
                            {
                                NText(
                                    strings.get(K.rosterHubHolidaysRemove),
                                    style = NTypography.callout,
                                    color = Nurs.Color.Danger,
                                )
                            }
                        } else null,
                    )
                }
            }
        }
        Spacer(Modifier.height(Nurs.Spacing.Space5))
    }

    if (showPicker) {
        // Today is taken in the device's current time zone.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Epoch days times 86,400,000 gives midnight in UTC milliseconds, for example epoch day
        // 20000 gives 1,728,000,000,000.
        val startMs = today.toEpochDays() * 86_400_000L
        val endMs = (today.toEpochDays() + 400L) * 86_400_000L
        // Выбор ограничен окном от сегодняшнего дня на 400 дней вперёд.
        val selectable = object : SelectableDates {
            // Both ends are inclusive, so today and the next 400 days can be picked, which is 401
            // dates in all.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis in startMs..endMs
        }
        val dpState = rememberDatePickerState(selectableDates = selectable)
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPicker = false
                        dpState.selectedDateMillis?.let { ts ->
                            val dateStr = localFromEpochMillis(ts).toString()
                            // The roster first builds the add request from the list as it is at
                            // this moment. Then run starts a second coroutine that executes it;
                            // busy turns on before holidaysBlock is called.
                            busy = true
                            scope.launch {
                                val block = roster.holidaysBlock(dept, from, dateStr, dates)
                                run(block)
                            }
                        }
                    },
                    enabled = dpState.selectedDateMillis != null,
                ) { NText(strings.get(K.rangePickerApply), color = Nurs.Color.Accent) }
            },
            dismissButton = {
                TextButton(onClick = { showPicker = false }) {
                    NText(strings.get(K.cancel), color = Nurs.Color.Ink)
                }
            },
        ) {
            DatePicker(state = dpState)
        }
    }

    // Удаление в две стадии: тап по строке только запрашивает подтверждение.
    pendingRemove?.let { target ->
        ConfirmDialog(
            title = roster.holidayRemoveTitle(target),
            null,
            confirmText = strings.get(K.rosterHubHolidaysRemove),
            cancelText = strings.get(K.cancel),
            destructive = true,
            onConfirm = {
                pendingRemove = null
                run {
                    // The removal request gets the target date together with the current list.
                    roster.holidayRemove(
                        deptId = dept,
                        from = from,
                        dateStr = target,
                        current = dates,
                    )
                }
            },
            onCancel = { pendingRemove = null },
        )
    }
}
