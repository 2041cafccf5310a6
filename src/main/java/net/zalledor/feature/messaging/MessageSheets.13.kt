/*
 * Builds the body of a reminder chooser sheet and the "Next" button of its date picker. The body
 * shows one row per preset from reminderPresets(messaging.s), plus a "pick a date" row and a
 * cancel button. Tapping a preset hands its instant straight to onPick. The date row only sets the
 * caller's showDatePicker flag to true. The Next button then writes the chosen day into pickedDate
 * and sets the same flag back to false, so both composables share state only through the
 * MutableState objects the caller passes in.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.ReminderPreset
import net.zalledor.shared.messaging.reminderPresets

/** Reminder sheet body: title, one row per preset, a "pick a date" row and a cancel button. */
@Composable
private fun ReminderSheetBody(
    messaging: Messaging,
    onDismiss: () -> Unit,
    onPick: (Instant) -> Unit,
    showDatePicker: MutableState<Boolean>,
) {
    Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
        Text(messaging.line(K.chatReminderTitle), color = Ink.primary, style = TypeScale.heading)
        Spacer(Modifier.size(T.s3))
        // Each preset's instant goes to onPick unchanged, and its clock string, when not null,
        // appears as the row's trailing text.
        for (preset: ReminderPreset in reminderPresets(messaging.s)) {
            ReminderRow(preset.label, preset.clock, onTap = { onPick(preset.at) })
        }
        // This row never calls onPick; it only raises the shared flag, so the picker appears only
        // where the caller reads showDatePicker.
        ReminderRow(messaging.line(K.chatReminderPick), null, onTap = { showDatePicker.value = true })
        // Cancel only calls onDismiss and picks nothing.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text(messaging.line(K.cancel))
        }
    }
}

/** A tappable reminder option; its optional trailing clock time is shown as LTR text. */
@Composable
private fun ReminderRow(
    text: String,
    trailing: String?,
    onTap: () -> Unit,
) {
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the ripple are rounded, and the last padding sits inside the tap area, so it spaces the
    // content without shrinking the target.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = T.s2)
                .heightIn(min = T.tapMin)
                .clip(RoundedCornerShape(T.rSm))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onTap)
                .padding(horizontal = T.s4, vertical = T.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so a null contentDescription keeps screen readers from
        // announcing it.
        Icon(
            NIcons.alarm,
            contentDescription = null,
            tint = Ink.secondary,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(T.s3))
        // weight(1f) gives the label all leftover width, which pushes any trailing time to the
        // row's end edge.
        Text(text, color = Ink.primary, style = TypeScale.label, modifier = Modifier.weight(1f))
        if (trailing != null) LtrText(trailing, style = TypeScale.caption, color = Ink.quiet)
    }
}

/**
 * "Next" in the date picker: store the picked day, then close the picker.
 * Enabled only while a day is selected.
 */
@Composable
private fun DatePickerNextButton(
    state: DatePickerState,
    pickedDate: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>,
    messaging: Messaging,
) {
    TextButton(
        enabled = state.selectedDateMillis != null,
        onClick = {
            state.selectedDateMillis?.let { millis ->
                pickedDate.value = // UTC midnight → the UTC day's number (never shifts)
                    LocalDate.fromEpochDays((millis / 86_400_000L).toInt())
            }
            showDatePicker.value = false
        },
    ) { Text(messaging.line(K.chatReminderNext)) }
}
