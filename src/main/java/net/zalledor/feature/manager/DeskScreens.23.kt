/*
 * Renders the form body and Save button of a competency definition dialog, with each field's text
 * kept in a caller-owned MutableState. The body and code field read those states on every
 * recomposition, and show errors only once the shared submitted flag is true. The Save button sets
 * that flag first, then re-checks the same rules before passing code, Arabic name, English name
 * and reason to onSave. Both halves must get the same state objects so that Save validates exactly
 * what the fields show.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.LayoutDirection
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage

/**
 * The scrollable body of the definition dialog: the competency code field
 * ([DefinitionDialogCodeField]) followed by the Arabic name, English name and
 * reason fields.
 */
@Composable
private fun DefinitionDialogBody(
    manage: Manage,
    codeState: MutableState<String>,
    submittedState: MutableState<Boolean>,
    strings: Strings,
    nameArState: MutableState<String>,
    nameEnState: MutableState<String>,
    reasonState: MutableState<String>,
) {
    // The column scrolls so the multi-line reason field and the supporting texts stay reachable
    // when the dialog is shorter than its content.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The competency code is a data identifier, so it is always laid out
        // left-to-right; the other fields follow the ambient layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            DefinitionDialogCodeField(manage, codeState, submittedState, strings)
        }
        val nameAr = nameArValue(nameArState)
        // The error stays hidden until the first save attempt, so an empty form does not open
        // already marked red.
        val nameArError = isSubmitted(submittedState) && nameAr.isBlank()
        // An edit longer than 200 characters is dropped whole rather than cut down: pasting 250
        // characters into a 10-character name leaves the 10 characters unchanged.
        OutlinedTextField(
            value = nameAr,
            onValueChange = { value ->
                if (value.length <= 200) setNameArValue(nameArState, value)
            },
            label = { Text(strings.get(K.manageNameAr)) },
            singleLine = true,
            isError = nameArError,
            supportingText = supportingError(submittedState, strings, nameAr.isNotBlank()),
            modifier = Modifier.fillMaxWidth(),
        )
        // Same rule as the Arabic name: it must be non-blank, with a 200-character cap on edits.
        val nameEn = nameEnValue(nameEnState)
        val nameEnError = isSubmitted(submittedState) && nameEn.isBlank()
        OutlinedTextField(
            value = nameEn,
            onValueChange = { value ->
                if (value.length <= 200) setNameEnValue(nameEnState, value)
            },
            label = { Text(strings.get(K.manageNameEn)) },
            singleLine = true,
            isError = nameEnError,
            supportingText = supportingError(submittedState, strings, nameEn.isNotBlank()),
            modifier = Modifier.fillMaxWidth(),
        )
        val reason = reasonValue(reasonState)
        // The reason uses Manage.reasonOk instead of a blank check, and its edits are capped at
        // 1000 characters.
        val reasonError = isSubmitted(submittedState) && !manage.reasonOk(reason)
        OutlinedTextField(
            value = reason,
            onValueChange = { value ->
                if (value.length <= 1000) setReasonValue(reasonState, value)
            },
            label = { Text(strings.get(K.manageReason)) },
            singleLine = false,
            isError = reasonError,
            supportingText = supportingError(submittedState, strings, manage.reasonOk(reason)),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The competency-code field, checked with [Manage.codeOk] once the dialog
 * has been submitted.
 */
@Composable
private fun DefinitionDialogCodeField(
    manage: Manage,
    codeState: MutableState<String>,
    submittedState: MutableState<Boolean>,
    strings: Strings,
) {
    val code = codeValue(codeState)
    // The code field has its own 50-character cap and marks an error only after submission, when
    // Manage.codeOk rejects the code.
    val codeError = isSubmitted(submittedState) && !manage.codeOk(code)
    OutlinedTextField(
        value = code,
        onValueChange = { value ->
            if (value.length <= 50) setCodeValue(codeState, value)
        },
        label = { Text(strings.get(K.competencyCode)) },
        singleLine = true,
        isError = codeError,
        supportingText = supportingError(submittedState, strings, manage.codeOk(code)),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Save button that validates the whole form on click, using the same checks the fields use to show
 * their errors.
 */
@Composable
private fun DefinitionDialogSaveButton(
    manage: Manage,
    onSave: (String, String, String, String) -> Unit,
    submittedState: MutableState<Boolean>,
    codeState: MutableState<String>,
    nameArState: MutableState<String>,
    nameEnState: MutableState<String>,
    reasonState: MutableState<String>,
    strings: Strings,
) {
    // Save marks the dialog as submitted and calls onSave only when every
    // field is valid.
    val attemptSave: () -> Unit =
        remember(manage, onSave) {
            {
                // The flag is set before validating, so even a failed attempt turns on the error
                // display for every invalid field.
                setSubmitted(submittedState, true)
                // The values are read inside the click lambda, so each click sees the current
                // field text rather than text from when the lambda was remembered.
                val code = codeValue(codeState)
                val nameAr = nameArValue(nameArState)
                val nameEn = nameEnValue(nameEnState)
                val reason = reasonValue(reasonState)
                // All four checks must pass; if any fails, nothing more happens and the dialog
                // stays open with its errors shown.
                if (manage.codeOk(code) && nameAr.isNotBlank() &&
                    nameEn.isNotBlank() && manage.reasonOk(reason)
                ) {
                    // Arguments go in the order code, Arabic name, English name, reason, matching
                    // onSave's four String parameters.
                    onSave(
                        code,
                        nameAr,
                        nameEn,
                        reason,
                    )
                }
            }
        }
    Button(onClick = attemptSave) {
        Text(strings.get(K.save), style = TypeScale.label)
    }
}
