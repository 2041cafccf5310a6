/*
 * Renders and submits a form for recording a competency against a unit: a certificate with issue
 * and expiry dates when primary is true, otherwise a skill with a level from 1 to 5. The caller
 * owns every piece of form state as MutableState holders, so the composable reads and writes them
 * directly, and saveCompetency reads the same holders to validate and send one
 * Manage.recordCompetency call on the supplied scope. The catalogue of choices is loaded through
 * rememberLoad, and bumping the registry counter reloads it. Date buttons only record which date
 * is being picked in dateTarget; no date value is written here.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage

/**
 * Thin readers and writers over single state holders; each reads or replaces .value directly and
 * checks nothing.
 */
internal fun competencyDate(state: MutableState<LocalDate?>) = state.value
internal fun isNoExpiry(state: MutableState<Boolean>) = state.value
private fun setNoExpiry(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun competencyReason(state: MutableState<String>) = state.value
private fun isSubmitAttempted(state: MutableState<Boolean>) = state.value
private fun setSubmitAttempted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isBusy(state: MutableState<Boolean>) = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isAddingType(state: MutableState<Boolean>) = state.value
private fun setAddingType(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun competencyName(state: MutableState<String>) = state.value

/**
 * Shows loading, failure or the form, depending on the catalogue load. While busy is true every
 * control is disabled or ignores input, so the fields cannot change during a save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.certSheetContent(
    strings: Strings,
    primary: Boolean,
    manage: Manage,
    toaster: Toaster,
    scope: CoroutineScope,
    unit: String,
    onDone: () -> Unit,
    registry: MutableIntState,
    addingType: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    type: MutableState<String?>,
    submitAttempted: MutableState<Boolean>,
    dateTarget: MutableState<String>,
    issued: MutableState<LocalDate?>,
    noExpiry: MutableState<Boolean>,
    expiry: MutableState<LocalDate?>,
    level: MutableIntState,
    reason: MutableState<String>,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(T.s5)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The load is keyed on strings, registry.intValue and primary, so incrementing registry
        // (the retry action on failure) or switching between certificate and skill runs
        // catalogueLoader again.
        val catalogue = rememberLoad(strings, registry.intValue, primary) { catalogueLoader(manage, primary) }
        when (catalogue) {
            Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 48)
            is Load.Failed -> Failed(catalogue, strings) { registry.intValue++ }
            is Load.Ready -> {
                // With an empty catalogue only a message and the add-type button appear; there is
                // no save button, so nothing can be submitted until a type exists.
                if (catalogue.value.isEmpty()) {
                    Text(
                        strings[K.competencyCatalogueEmpty],
                        style = TypeScale.body,
                        color = Ink.primary,
                    )
                    Spacer(Modifier.height(T.s3))
                    // Only sets addingType to true; nothing in this function sets it back.
                    TonalButton({ addingType.value = true }, enabled = !busy.value) {
                        Text(strings[K.competencyAddType], style = TypeScale.label)
                    }
                } else {
                    Text(
                        strings[
                            if (primary) K.competencyVerifyCertificate
                            else K.competencyRecordSkill,
                        ],
                        style = TypeScale.heading,
                        color = Ink.primary,
                    )
                    Spacer(Modifier.height(T.s3))
                    Text(
                        strings[K.competencyVerificationNote],
                        style = TypeScale.body,
                        color = Ink.primary,
                    )
                    Spacer(Modifier.height(T.s3))
                    TonalButton({ addingType.value = true }, enabled = !busy.value) {
                        Text(strings[K.competencyAddType], style = TypeScale.label)
                    }
                    Spacer(Modifier.height(T.s3))
                    Text(
                        strings[if (primary) K.certifications else K.skills],
                        style = TypeScale.label,
                        color = Ink.primary,
                    )
                    // A row is selected when its id equals type.value, and tapping it stores that
                    // id. While busy the click action is null instead of a lambda, so rows cannot
                    // be reselected mid-save.
                    for (item in catalogue.value) {
                        ChoiceRow(
                            vector = NIcons.shield,
                            label = item.name,
                            selected = item.id == type.value,
                            enabled = if (busy.value) null else {
                                { type.value = item.id }
                            },
                        )
                    }
                    // The required hint appears only after a save attempt, so a freshly opened
                    // form shows no errors.
                    if (submitAttempted.value && type.value == null) {
                        Text(
                            strings[K.competencyRequired],
                            style = TypeScale.caption,
                            color = Ink.bad,
                        )
                    }
                    Spacer(Modifier.height(T.s3))

                    // Certificates collect an issue date and an optional expiry; skills collect a
                    // level instead.
                    if (primary) {
                        // Points the date picker at the issue date.
                        TonalButton({ dateTarget.value = "issued" }, enabled = !busy.value) {
                            Text(issued.value?.toString() ?: strings[K.competencyPickDate], style = TypeScale.label)
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy.value) {
                                    // The row and the checkbox write the same state, so tapping
                                    // the label and tapping the box both toggle no-expiry.
                                    noExpiry.value = !noExpiry.value
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = noExpiry.value,
                                onCheckedChange = {
                                    noExpiry.value = it
                                },
                                enabled = !busy.value,
                            )
                            Text(
                                strings[K.competencyNoExpiry],
                                style = TypeScale.body,
                                color = Ink.primary,
                            )
                        }
                        // Hiding the expiry button does not clear a previously chosen expiry;
                        // saveCompetency ignores it instead whenever noExpiry is true.
                        if (!noExpiry.value) {
                            // Points the date picker at the expiry date.
                            TonalButton({ dateTarget.value = "expires" }, enabled = !busy.value) {
                                Text(expiry.value?.toString() ?: strings[K.competencyExpiresOn], style = TypeScale.label)
                            }
                        }
                    } else {
                        Text(
                            strings[K.competencyLevel],
                            style = TypeScale.label,
                            color = Ink.primary,
                        )
                        Spacer(Modifier.height(T.s2))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(T.s2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // FilterChip stays enabled here, so the onClick guard is what blocks
                            // level changes while busy. Levels run 1 through 5, and selection is
                            // the single chip equal to level.intValue.
                            for (lvl in 1..5) {
                                FilterChip(
                                    selected = level.intValue == lvl,
                                    onClick = { if (!busy.value) level.intValue = lvl },
                                    label = {
                                        LtrText(
                                            lvl.toString(),
                                            style = TypeScale.label,
                                            color = Ink.primary,
                                        )
                                    },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(T.s3))
                    // An edit that would exceed 1000 characters is dropped whole, so pasting 1200
                    // characters leaves the earlier text unchanged rather than truncating. The
                    // error state uses manage.reasonOk, but only after a save attempt.
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { if (it.length <= 1000) reason.value = it },
                        label = { Text(strings[K.manageReason]) },
                        enabled = !busy.value,
                        isError = submitAttempted.value && !manage.reasonOk(reason.value),
                        supportingText = if (submitAttempted.value && !manage.reasonOk(reason.value)) {
                            { Text(strings[K.competencyRequired]) }
                        } else {
                            null
                        },
                        maxLines = 4,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(T.s3))
                    // The loading flag mirrors busy; saveCompetency also refuses to run while
                    // busy, so repeated taps cannot start a second save.
                    PrimaryButton(
                        text = strings[K.save],
                        loading = busy.value,
                        {
                            saveCompetency(
                                manage, primary, toaster, strings, scope, submitAttempted, type, reason,
                                issued, expiry, noExpiry, busy, unit, onDone, level,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Validates the form, captures the values, marks the form busy and records the competency in a
 * coroutine. It either calls onDone or shows a toast, then clears busy.
 */
private fun saveCompetency(
    manage: Manage,
    primary: Boolean,
    toaster: Toaster,
    strings: Strings,
    scope: CoroutineScope,
    submitAttempted: MutableState<Boolean>,
    type: MutableState<String?>,
    reason: MutableState<String>,
    issued: MutableState<LocalDate?>,
    expiry: MutableState<LocalDate?>,
    noExpiry: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    unit: String,
    onDone: () -> Unit,
    level: MutableIntState,
) {
    // Set before validation so the required hints become visible even when the save is rejected
    // below.
    submitAttempted.value = true
    val typeId = type.value
    // A missing type, an invalid reason or a save already in progress returns silently; the hints
    // shown via submitAttempted are the only feedback.
    if (typeId == null || !manage.reasonOk(reason.value) || busy.value) return
    val reasonText = reason.value
    // Values are copied out of the states before launching, so edits made later cannot change what
    // is sent.
    val issuedOn = issued.value.takeIf { primary }
    // For a certificate with noExpiry true and an expiry previously picked, expiresOn is null. For
    // a skill, both issuedOn and expiresOn are null whatever the states hold.
    val expiresOn = (if (noExpiry.value) null else expiry.value).takeIf { primary }
    // Only skills send a level: with primary false and level 3, levelOf5 is 3; with primary true
    // it is null.
    val levelValue = level.intValue.takeUnless { primary }
    busy.value = true
    // runCatching turns any exception from recordCompetency into a toast built by
    // strings.messageFor, and success invokes onDone.
    scope.launch {
        runCatching {
            manage.recordCompetency(
                unit = unit,
                certificate = primary,
                typeId = typeId,
                issued = issuedOn,
                expires = expiresOn,
                levelOf5 = levelValue,
                reason = reasonText,
            )
        }.fold(
            onSuccess = { onDone() },
            onFailure = { toaster.show(strings.messageFor(it)) },
        )
        // Reached on both success and failure, after onDone or the toast, so the form becomes
        // editable again either way.
        busy.value = false
    }
}
