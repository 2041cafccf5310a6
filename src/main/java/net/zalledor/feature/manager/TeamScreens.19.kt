/*
 * Shows the details editor in a bottom sheet. It loads the original details and the country list,
 * keeps the load's retry counter here, and hands everything to the inner DetailsSheet overload,
 * which draws the sheet: the form of names, gender, residency and nationality, civil and employee
 * numbers, phone and the reason, saved through the given save.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.feature.profile.CountrySheet
import net.zalledor.feature.profile.PhoneField
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.Country
import net.zalledor.shared.requests.Answer

@Composable
fun DetailsSheet(
    dt: Details,
    s: Strings,
    key: String,
    open: suspend () -> DetailsOriginal,
    save: suspend (DetailsOriginal, DetailsDraft) -> Answer,
    onDismiss: () -> Unit,
    saved: () -> Unit,
) {
    // The account is created once and kept across recompositions, so both loads and the inner
    // sheet use the same instance.
    val account = remember { dt.account() }
    // Both loads take this counter, so the retry lambda given to the inner sheet changes their
    // input by incrementing it.
    var reload by remember { mutableIntStateOf(0) }
    val original = rememberLoad(s, reload, key) { open() }
    // Countries take only the counter, not key, as their list does not depend on which details are
    // open.
    val countries = rememberLoad(s, reload) { account.countries() }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    // The inner sheet reads a save's toast as its answer and a refusal as a thrown message.
    val saveText: suspend (DetailsOriginal, DetailsDraft) -> String = { o, d ->
        save(o, d).let { if (it.ok) it.toast.orEmpty() else error(it.toast.orEmpty()) }
    }
    DetailsSheet(
        s,
        original,
        dt,
        countries,
        scope,
        saveText,
        toast,
        saved,
        onDismiss,
        account,
        { reload++ },
    )
}

/** Edits one person's details; a retry asks [onRetry] to load [load] again. */
@Composable
private fun DetailsSheet(
    strings: Strings,
    load: Load<DetailsOriginal>,
    details: Details,
    countries: Load<List<Country>>,
    scope: CoroutineScope,
    save: suspend (DetailsOriginal, DetailsDraft) -> String,
    toaster: Toaster,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    account: Account,
    onRetry: () -> Unit,
) {
    // The sheet's own retry count. The effect forwards each bump to onRetry, and the caller
    // restarts the load. The greater-than-zero check stops the first composition from triggering a
    // reload.
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(retry) { if (retry > 0) onRetry() }
    // Null until the loaded original seeds it.
    var draft by remember { mutableStateOf<DetailsDraft?>(null) }
    // The open country picker: "nationality", "phone" or none.
    var picking by remember { mutableStateOf<String?>(null) }
    // Passed to the save button while a save is running.
    var saving by remember { mutableStateOf(false) }
    // The message from the last failed save. Starting a new save clears it.
    var error by remember { mutableStateOf<String?>(null) }

    NSheet(onDismiss = onDismiss) {
        // The column scrolls and takes keyboard padding, so the long form can be filled with the
        // keyboard open.
        Column(
            modifier = Modifier
                .padding(horizontal = T.s5)
                .padding(bottom = T.s6)
                .verticalScroll(rememberScrollState())
                .imePadding(),
        ) {
            // A local helper that draws a label, a gap, a single-line field with an error flag and
            // an optional numeric keyboard, and a trailing gap. Every plain text row below uses
            // it, so spacing stays the same.
            @Composable
            fun field(
                label: String,
                value: String,
                missing: Boolean = false,
                numeric: Boolean = false,
                onChange: (String) -> Unit,
            ) {
                Text(label, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.height(T.s2))
                OutlinedTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    isError = missing,
                    keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number)
                    else KeyboardOptions.Default,
                    singleLine = true,
                )
                Spacer(Modifier.height(T.s4))
            }

            Text(strings.get(K.adminEditTitle), color = Ink.primary, style = TypeScale.heading)
            Spacer(Modifier.height(T.s1))
            Text(strings.get(K.adminEditHint), color = Ink.secondary, style = TypeScale.caption)
            Spacer(Modifier.height(T.s4))

            when (load) {
                Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 56)

                is Load.Failed -> Failed(load, strings) { retry++ }

                is Load.Ready -> {
                    val original = load.value
                    // The first Ready composition seeds draft from details.draft(original). Later
                    // compositions keep the edited draft instead of seeding it again.
                    val current = draft ?: details.draft(original).also { draft = it }
                    // Recomputed on every composition from the original and the current draft. Its
                    // flags mark missing names, ready enables save, and why explains a disabled
                    // save.
                    val check = details.check(original, current)

                    // Each edit replaces draft with a new value from details. current is only the
                    // snapshot for this composition, so every edit builds on the latest value.
                    field(strings.get(K.profileFirstName), current.first, check.firstMissing) {
                        draft = details.withFirst(current, it)
                    }
                    // The middle name is never flagged as missing.
                    field(strings.get(K.profileMiddleName), current.middle) {
                        draft = details.withMiddle(current, it)
                    }
                    field(strings.get(K.profileLastName), current.last, check.lastMissing) {
                        draft = details.withLast(current, it)
                    }

                    Text(strings.get(K.profileGender), color = Ink.primary, style = TypeScale.label)
                    Spacer(Modifier.height(T.s2))
                    // A null gender is mapped to "", which matches neither option. The choice is
                    // written with a plain copy, unlike the name fields.
                    Segmented(
                        options = listOf(
                            "MALE" to strings.get(K.profileGenderMale),
                            "FEMALE" to strings.get(K.profileGenderFemale),
                        ),
                        selected = current.gender ?: "",
                        onSelect = { draft = current.copy(gender = it) },
                    )
                    Spacer(Modifier.height(T.s4))

                    Text(strings.get(K.profileResidency), color = Ink.primary, style = TypeScale.label)
                    Spacer(Modifier.height(T.s2))
                    // A residency choice goes through details.withResidency, not a plain copy like
                    // gender.
                    Segmented(
                        options = listOf(
                            "OMANI" to strings.get(K.profileResidencyOmani),
                            "RESIDENT" to strings.get(K.profileResidencyResident),
                        ),
                        selected = current.residency ?: "",
                        onSelect = { draft = details.withResidency(current, it) },
                    )
                    Spacer(Modifier.height(T.s4))

                    // Null unless countries is Ready. It gates both the phone field and the
                    // country picker below.
                    val countryList = (countries as? Load.Ready)?.value
                    // Residents pick a nationality.
                    if (current.residency == "RESIDENT") {
                        when (countries) {
                            Load.Loading -> LoadingSkeleton(rows = 1, rowHeight = 48)

                            is Load.Failed -> TextButton(onClick = { retry++ }) {
                                Text(strings.get(K.retry))
                            }

                            is Load.Ready -> {
                                // Matched by code. A nationality that is null or unmatched shows
                                // the choose prompt with no flag.
                                val country = countries.value.firstOrNull { it.code == current.nationality }
                                NCard(onClick = { picking = "nationality" }) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        if (country != null) {
                                            Text(country.flag, style = TypeScale.heading)
                                            Spacer(Modifier.width(T.s3))
                                        }
                                        // Shows the English name, or the Arabic name when the
                                        // English one is empty.
                                        Text(
                                            country?.let { it.nameEn.ifEmpty { it.nameAr } }
                                                ?: strings.get(K.countryChoose),
                                            Modifier.weight(1f),
                                            color = Ink.primary,
                                            style = TypeScale.label,
                                        )
                                        Icon(
                                            NIcons.chevronDown,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Ink.quiet,
                                        )
                                    }
                                }
                                Spacer(Modifier.height(T.s4))
                            }
                        }
                    }

                    // Only the keyboard is numeric. The typed text is passed on without filtering
                    // here.
                    field(strings.get(K.profileCivilNumber), current.civil, numeric = true) {
                        draft = details.withCivil(current, it)
                    }
                    field(strings.get(K.adminEmployeeNumber), current.employee) {
                        draft = details.withEmployee(current, it)
                    }

                    if (countryList != null) {
                        // The label comes from details.phoneLabel, computed from the loaded
                        // original rather than from the draft.
                        Text(details.phoneLabel(original), color = Ink.primary, style = TypeScale.label)
                        Spacer(Modifier.height(T.s2))
                        // Tapping the country part opens the phone picker, and typing replaces
                        // only the phone number in the draft.
                        PhoneField(
                            strings,
                            countryList,
                            current.phoneCountry,
                            current.phone,
                            null,
                            { picking = "phone" },
                            { draft = current.copy(phone = it) },
                        )
                        Spacer(Modifier.height(T.s4))
                    }

                    Text(strings.get(K.adminReasonLabel), color = Ink.primary, style = TypeScale.label)
                    Spacer(Modifier.height(T.s2))
                    // The reason field is multi-line, between two and four lines, and its edits
                    // are written with a plain copy.
                    OutlinedTextField(
                        value = current.reason,
                        onValueChange = { draft = current.copy(reason = it) },
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text(strings.get(K.adminReasonHint)) },
                        maxLines = 4,
                        minLines = 2,
                    )
                    error?.let {
                        Spacer(Modifier.height(T.s2))
                        ErrorLine(it)
                    }
                    Spacer(Modifier.height(T.s5))
                    // The button is enabled only when check.ready is true, and saving is passed in
                    // while a save is running.
                    PrimaryButton(
                        strings.get(K.save),
                        saving,
                        {
                            // On success, save returns the message shown in the toast, onSaved
                            // makes the caller reload, and the sheet is dismissed. On failure, the
                            // sheet stays open and the error text appears. In both cases, finally
                            // resets saving.
                            scope.launch {
                                saving = true
                                error = null
                                try {
                                    toaster.show(save(original, current))
                                    onSaved()
                                    onDismiss()
                                } catch (e: Exception) {
                                    // A null message leaves error null, so no error line appears.
                                    error = e.message
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        Modifier,
                        check.ready,
                    )
                    // Explains under the button why saving is not yet possible.
                    check.why?.let {
                        Spacer(Modifier.height(T.s2))
                        Text(it, Modifier.fillMaxWidth(), color = Ink.quiet, style = TypeScale.caption)
                    }

                    // Copied into a local so the null check below can narrow it.
                    val pick = picking
                    // The nationality picker gets the list without "OM" and the current
                    // nationality. The phone picker gets the full list and the phone country, and
                    // the final flag is true only for the phone picker.
                    if (pick != null && countryList != null) {
                        // Omani is chosen through residency, not as a nationality.
                        CountrySheet(
                            strings,
                            account,
                            if (pick == "nationality") countryList.filter { it.code != "OM" } else countryList,
                            if (pick == "nationality") current.nationality else current.phoneCountry,
                            { picking = null },
                            pick == "phone",
                        ) { chosen ->
                            draft = if (pick == "nationality") current.copy(nationality = chosen.code)
                            else current.copy(phoneCountry = chosen.code)
                            // Closes the picker after the choice is written.
                            picking = null
                        }
                    }
                }
            }
        }
    }
}
