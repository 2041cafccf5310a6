/*
 * Lets a manager choose a deputy nurse and a coverage date range in a searchable bottom sheet,
 * then save the appointment through Deputy. The search text, the picked nurse and the page index
 * live in the sheet and are passed to AppointPage, which shows the candidates and reports picks
 * and page changes back through callbacks. The range starts from Deputy's defaults, may be
 * replaced once by its suggested range, and is edited in a date dialog that opens over the sheet.
 * Saving runs only after a separate confirmation dialog, and the sheet closes only when appoint
 * returns no error.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.time.Instant
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

import net.zalledor.design.ConfirmDialog
import net.zalledor.design.NSheet
import net.zalledor.design.Toaster
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyNurse

/* ------------------------------------------------------------------ */
/*  대행 지정 모달 (검색 가능 바텀시트) — 콘텐츠는 공용 NSheet            */
/* ------------------------------------------------------------------ */

/** 대행 지정 — 표준 검색가능 바텀시트(NSheet). 검색·가용 인원 반복·페이지네이션. */
@Composable
private fun AppointSheet(
    deputy: Deputy, strings: Strings, dept: String,
    onDismiss: () -> Unit, done: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<DeputyNurse?>(null) }
    // Both ends start from the deputy's defaults, and the LaunchedEffect below may overwrite them
    // once with the suggested range.
    var from by remember { mutableStateOf(deputy.defaultFrom()) }
    var to by remember { mutableStateOf(deputy.defaultTo()) }
    // 추천 기간으로 자동 채워졌는지 여부.
    var fromLeave by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // Null means no date dialog is open. True edits From and false edits To, so this one variable
    // both opens the dialog and chooses which end it sets.
    var picker by remember { mutableStateOf<Boolean?>(null) }
    // This is reset to 0 whenever the query text or the picked nurse changes, so a new result list
    // never opens on a page that may no longer exist.
    var pageIndex by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    // 추천 기간이 있으면, 아직 선택·검색 전일 때만 기간을 자동으로 채운다.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the sheet enters composition. The check skips the
        // suggestion if a nurse was already picked or text was typed before it ran. The
        // destructuring takes the first two components of the returned value as From and To.
        deputy.suggested()?.let { (sFrom, sTo) ->
            if (picked == null && query.isEmpty()) {
                from = sFrom; to = sTo; fromLeave = true
            }
        }
    }

    // Setting skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheetState) {
        Text(strings.get(K.deputySheetTitle), style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // 검색 필드 — 값이 있으면 지우기 버튼을 보인다.
        var searchFocused by remember { mutableStateOf(false) }
        // This keeps the whole field value, including the cursor and selection, while query holds
        // only the text used for filtering.
        var fieldValue by remember { mutableStateOf(TextFieldValue(query)) }
        fun syncQuery(newValue: TextFieldValue) {
            fieldValue = newValue
            // Only a text change resets paging. Moving the cursor or selecting text calls this
            // with the same text, so the current page stays. For example, typing one letter into
            // an empty field sets query to that letter and returns to page 0.
            if (newValue.text != query) { query = newValue.text; pageIndex = 0 }
        }
        // Clearing goes through syncQuery so that the emptied text also resets the page.
        fun clearQuery() { syncQuery(TextFieldValue("")) }
        OutlinedTextField(
            value = fieldValue, onValueChange = { syncQuery(it) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { searchFocused = it.isFocused },
            singleLine = true,
            placeholder = {
                Text(strings.get(
                    if (searchFocused) K.deputySearchHintFocused
                    else K.deputySearchHint))
            },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = {
                if (fieldValue.text.isNotEmpty()) {
                    IconButton(onClick = { clearQuery() }) {
                        Icon(Icons.Outlined.Close,
                            contentDescription = strings.get(K.deputySearchClear))
                    }
                } else null
            },
        )
        Spacer(Modifier.height(10.dp))

        // AppointPage gets the range and fromLeave only as values. It changes sheet state only
        // through its callbacks. A pick resets paging to 0, and a release clears the pick but
        // leaves the page as it is.
        AppointPage(
            deputy = deputy, query = query, page = pageIndex,
            onPageChange = { pageIndex = it }, fromDate = from, toDate = to,
            picked = picked, strings = strings,
            onPick = { picked = it; pageIndex = 0 }, onRelease = { picked = null },
            fromLeave = fromLeave,
        )

        // 대상자 결근 기간 표시 — 아래 날짜 범위가 무엇을 채우는지 드러낸다.
        if (dept.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // This label is shown only when dept is non-empty, and dept is the same value later
            // passed to appoint.
            Text(deputy.absenceLabel(strings), style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold)
        }
        // 기간 — From/To 직접 지정(달력 피커).
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()) {
            // Setting picker to true opens the dialog for From, and the button beside it uses
            // false for To.
            TextButton(onClick = { picker = true }) {
                Text("${strings.get(K.settingsStartLabel)} ${from}")
            }
            Text("–", Modifier.padding(horizontal = 8.dp))
            TextButton(onClick = { picker = false }) {
                Text("${strings.get(K.settingsEndLabel)} ${to}")
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth()) {
            // This button only opens the confirmation. It stays disabled until a nurse is picked
            // and while a save is running, so a second save cannot start from here.
            Button(onClick = { confirming = true },
                enabled = picked != null && !saving,
                modifier = Modifier.weight(1f)) {
                Text(strings.get(K.deputySheetConfirm))
            }
        }
    }

    // 날짜 피커 — From/To 각각 직접 선택. To 는 From 이후만 선택할 수 있다.
    picker?.let { isFrom ->
        val first = if (isFrom) deputy.defaultFrom() else from
        // The dialog opens on the end being edited. That date is converted to midnight UTC in
        // milliseconds, the form DatePicker expects.
        val current = if (isFrom) from else to
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = current.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // Reading the millis back in UTC gives the same calendar day the picker
                    // showed, whatever the device's time zone.
                    val d = Instant.fromEpochMilliseconds(utcTimeMillis)
                        .toLocalDateTime(TimeZone.UTC).date
                    // From can be chosen from the default start up to lastDay. To can be chosen
                    // from the current From up to lastDay, so a To earlier than From is never
                    // offered.
                    return d >= first && d <= deputy.lastDay()
                }
            },
        )
        DatePickerDialog(
            onDismissRequest = { picker = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val d = Instant.fromEpochMilliseconds(millis)
                            .toLocalDateTime(TimeZone.UTC).date
                        if (isFrom) from = d else to = d
                        // A manual choice on either end clears the suggested-range flag that
                        // AppointPage receives.
                        fromLeave = false
                    }
                    picker = null
                }) { Text(strings.get(K.workplaceChoose)) }
            },
            dismissButton = { TextButton(onClick = { picker = null }) { Text(strings.get(K.cancel)) } },
        ) { DatePicker(pickerState) }
    }

    // target is a local copy of picked, so the smart cast to non-null holds inside the dialog
    // lambdas below.
    val target = picked
    if (confirming && target != null) {
        ConfirmDialog(
            title = deputy.confirmTitle(target.name),
            body = deputy.confirmBody(from, to, target.name),
            confirmLabel = strings.get(K.settingsHeadDeputyConfirm),
            cancelLabel = strings.get(K.cancel),
            destructive = false,
            onConfirm = {
                scope.launch {
                    // saving disables the confirm button for the length of the suspend call.
                    saving = true
                    // A null result means the appointment was saved. Any other value is a message,
                    // shown as a toast while the sheet stays open for another try.
                    val error = deputy.appoint(dept, target, from, to)
                    saving = false
                    // done runs before onDismiss, so the caller learns of the saved appointment
                    // before the sheet is removed.
                    if (error == null) { done(); onDismiss() } else toaster.show(error)
                }
            },
            onDismiss = { confirming = false },
        )
    }
}
